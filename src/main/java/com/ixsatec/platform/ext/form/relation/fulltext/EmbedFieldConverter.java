/*
 * Compass converter that indexes a form field's value as text only when that field's "inview"
 * attribute is "true". Otherwise, and on null input or any failure, it indexes "". Reading back
 * returns the stored string unchanged.
 */
package com.ixsatec.platform.ext.form.relation.fulltext;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.fulltext.CompassManager;
import com.ixsatec.platform.runtime.TransactionContext;

import org.compass.core.converter.ConversionException;
import org.compass.core.converter.basic.AbstractBasicConverter;
import org.compass.core.mapping.ResourcePropertyMapping;
import org.compass.core.marshall.MarshallingContext;

public class EmbedFieldConverter extends AbstractBasicConverter {
	protected Object doFromString(String value, ResourcePropertyMapping mapping, MarshallingContext context)
			throws ConversionException {
		return value;
	}

	protected String doToString(Object o, ResourcePropertyMapping mapping, MarshallingContext context) {
		Form form = null;
		try {
			if (o == null)
				return "";
			Object value = o;
			// The owning form is found from the mapping's root alias, and the field's attributes
			// are read from it.
			String alias = mapping.getRootAlias();
			String formId = CompassManager.getIdByAlias(alias);
			form = Form.load(formId);
			String fieldName = mapping.getName();
			String inview = form.fieldAttr(fieldName, "inview");
			if (!"true".equals(inview)) {
				return "";
			}

			return value.toString();
		} catch (Exception ex) {
			System.out.println("DropdownListConverter.doToString: " + ex.getMessage());
		} finally {
			// Runs on every exit, including the early returns.
			TransactionContext.close();
		}
		return "";
	}
}
