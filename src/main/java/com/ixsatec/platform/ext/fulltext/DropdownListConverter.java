/*
 * Compass converter that indexes a stored dropdown option number as the option's text, loading the
 * form whose id CompassManager maps to the mapping's root alias; reading back returns the string
 * unchanged.
 */
package com.ixsatec.platform.ext.fulltext;

import com.ixsatec.platform.ext.form.Form;

import org.compass.core.converter.ConversionException;
import org.compass.core.converter.basic.AbstractBasicConverter;
import org.compass.core.mapping.ResourcePropertyMapping;
import org.compass.core.marshall.MarshallingContext;

public class DropdownListConverter extends AbstractBasicConverter {

	protected Object doFromString(String value,
			ResourcePropertyMapping mapping,
			MarshallingContext context) throws ConversionException {
		return value;
	}

	/**
	 * Resolves the stored option index to the dropdown option text of the form field.
	 */
	protected String doToString(Object o, ResourcePropertyMapping mapping,
			MarshallingContext context) {
		// Created outside the try so the finally block can close its context on every return.
		Form form = new Form();
		try{
			if(o==null)return "";
			// Values below 1 give null while null input gives ""; non-numeric input throws, and
			// the catch returns "".
			if(Integer.decode(o.toString())<1)return null;
			String alias=mapping.getRootAlias();
			String formId=CompassManager.getIdByAlias(alias);
			form.setId(formId);
			form=(Form)form.getContext().load(form);
			String fieldName=mapping.getName();
			String value=form.dropdownOption(fieldName, Integer.decode(o.toString()));
			if(value==null)value="";
			return value;
		}catch(Exception ex){
			System.out.println("DropdownListConverter.doToString: "+ex.getMessage());
			return "";
		} finally {
			form.getContext().close();
		}
	}

}
