/*
 * Compass converter that indexes a tree field as the readable path of its selected node instead of
 * the raw stored value; reading back from the index returns the indexed string unchanged.
 */
package com.ixsatec.platform.ext.fulltext;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import org.compass.core.converter.ConversionException;
import org.compass.core.converter.basic.AbstractBasicConverter;
import org.compass.core.mapping.ResourcePropertyMapping;
import org.compass.core.marshall.MarshallingContext;

public class TreeConverter extends AbstractBasicConverter {

	protected Object doFromString(String value, ResourcePropertyMapping mapping,
			MarshallingContext context) throws ConversionException {
		return value;
	}

	protected String doToString(Object o, ResourcePropertyMapping mapping,
			MarshallingContext context) {
		Form form = null;
		
		try {
			if(o == null || o.toString().length() == 0)
				return "";
			// The root alias is the form's table id, which is mapped back to a form id so the form
			// can be loaded and the node path resolved for this field.
			String alias = mapping.getRootAlias();
			String formId = CompassManager.getIdByAlias(alias);
			form = Form.load(formId);
			String fieldName = mapping.getName();
			String value = form.treeNodePath(fieldName, o.toString());
			if(value == null)
				value = "";
			// Drops everything up to and including the first slash, so "/Dept/Sales" becomes
			// "Dept/Sales"; a path with no slash is kept whole because indexOf gives -1 and
			// substring(0) returns it.
			return value.substring(value.indexOf("/") + 1);
		} catch (Exception ex) {
			if(SystemConfig.getInstance().isDebug())
				System.out.println("TreeConverter.doToString: " + ex.getMessage());
			return "";
		} finally {
			// Runs on every path, including the early return on empty input and any failure, so
			// the thread's transaction context is closed after each conversion.
			TransactionContext.close();
		}		
	}

}
