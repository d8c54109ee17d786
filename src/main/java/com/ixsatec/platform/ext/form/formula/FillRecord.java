package com.ixsatec.platform.ext.form.formula;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;

import java.util.Map;

/**
 * 把公式计算后的数据回填给记录
 * 普通字段按数据中的值回填；引用字段只回填启用了公式的（数据中其余引用字段的值是被引用记录的字段值）
 */
public class FillRecord {

	public static void fill(Record r, Map<String, Object> data) {
		if (r == null || data == null) {
			return;
		}
		Form form = r.getForm();
		for (String fieldName : form.getFieldNames()) {
			String fieldType = form.fieldType(fieldName);
			if ("comment".equals(fieldType) || "embed".equals(fieldType) || "system".equals(fieldType)) {
				continue;
			}
			boolean formula = "true".equals(form.fieldAttr(fieldName, "enableFormula"));
			if ("reference".equals(fieldType) && !formula) {
				continue;
			}
			String column = form.tableFieldName(fieldName);
			if (!data.containsKey(column)) {
				continue;
			}
			r.set(column, data.get(column));
		}
	}
}
