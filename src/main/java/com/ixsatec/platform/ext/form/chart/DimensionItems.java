package com.ixsatec.platform.ext.form.chart;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.trigger.context.Filter;
import com.ixsatec.platform.ext.form.trigger.context.FilterItem;
import com.ixsatec.platform.ext.form.trigger.context.ValueConverter;
import com.ixsatec.platform.runtime.TransactionContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 图表维度字段的全部取值：下拉列表为选项（按选项顺序），其他字段为记录中出现过的值（排序、去重）
 */
public class DimensionItems {

	public static List<String> items(String formId, String fieldName) {
		Form form = Form.load(formId);
		List<String> items = new ArrayList<String>();
		if (form == null || form.getId() == null) {
			return items;
		}
		String type = ValueConverter.fieldType(form, fieldName);
		if ("dropdown_list".equals(type)) {
			Map<Integer, String> options = form.dropdownOptions(fieldName);
			if (options != null) {
				for (String value : new TreeMap<Integer, String>(options).values()) {
					if (!items.contains(value)) {
						items.add(value);
					}
				}
			}
			return items;
		}
		String col = Filter.columnExpression(form, fieldName, new FilterItem());
		try {
			PreparedStatement ps = TransactionContext.getConnection().prepareStatement("SELECT DISTINCT " + col + " FROM " + form.getTableName() + " ORDER BY 1");
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Object raw = rs.getObject(1);
				if (raw == null) {
					continue;
				}
				String text = ValueConverter.toText(ValueConverter.toFormula(form, fieldName, raw));
				if (text.length() > 0 && !items.contains(text)) {
					items.add(text);
				}
			}
			rs.close();
			ps.close();
		} catch (Exception ex) {
			throw new RuntimeException("查询维度字段的取值时出现异常", ex);
		}
		return items;
	}
}
