package com.ixsatec.platform.ext.fulltext;

import com.ixsatec.platform.ext.form.Form;

import org.compass.core.converter.ConversionException;
import org.compass.core.converter.basic.AbstractBasicConverter;
import org.compass.core.mapping.ResourcePropertyMapping;
import org.compass.core.marshall.MarshallingContext;

/**
 * 复选框字段：保存的是以逗号分隔的选项ID，索引其选项文字（同DropdownListConverter之于下拉列表）
 */
public class CheckboxConverter extends AbstractBasicConverter {

	protected Object doFromString(String value, ResourcePropertyMapping mapping, MarshallingContext context)
			throws ConversionException {
		return value;
	}

	protected String doToString(Object o, ResourcePropertyMapping mapping, MarshallingContext context) {
		if (o == null || o.toString().trim().length() == 0)
			return "";
		Form form = new Form();
		try {
			form.setId(CompassManager.getIdByAlias(mapping.getRootAlias()));
			form = (Form) form.getContext().load(form);
			String value = form.checkboxOptionString(mapping.getName(), o.toString().trim());
			return value == null ? "" : value.replace(',', ' ');
		} catch (Exception ex) {
			System.out.println("CheckboxConverter.doToString: " + ex.getMessage());
			return "";
		} finally {
			form.getContext().close();
		}
	}
}
