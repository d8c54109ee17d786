/*
 * Compass converter for tree fields. It loads the form behind the mapping's root alias, asks
 * treeNodePath for the node path of the stored value and indexes that path minus its first
 * segment. Reading back returns the string unchanged.
 */
package com.ixsatec.platform.ext.fulltext;

import com.ixsatec.platform.ext.form.Form;

import org.compass.core.converter.ConversionException;
import org.compass.core.converter.basic.AbstractBasicConverter;
import org.compass.core.mapping.ResourcePropertyMapping;
import org.compass.core.marshall.MarshallingContext;

public class TreeConverter extends AbstractBasicConverter{
	@Override
	protected Object doFromString(String value,
                                  ResourcePropertyMapping mapping,
                                  MarshallingContext context)
			throws ConversionException {
		return value;
	}

	@Override
	protected String doToString(Object o, ResourcePropertyMapping mapping,
			MarshallingContext context) {
		Form form = new Form();
		try{
			if(o==null)
				return "";
			// The root alias is the form's table id, which CompassManager maps back to the form
			// id.
			String alias = mapping.getRootAlias();
			String formId = CompassManager.getIdByAlias(alias);
			form.setId(formId);
			form = (Form)form.getContext().load(form);
			String fieldName = mapping.getName();
			String value = form.treeNodePath(fieldName, o.toString());
			if(value==null)
				value = "";
			// "root/a/b" becomes "a/b". With no "/", indexOf is -1 and substring(0) keeps the
			// whole value; a null path gives "".
			return value.substring(value.indexOf("/")+1);
		}catch(Exception ex){
			System.out.println("TreeConverter.doToString: " + ex.getMessage());
		}finally{
			// Closes the context on every path, including the early return for null.
			form.getContext().close();
		}
		return "";
	}

}
