package com.ixsatec.platform.ext.form.formula;

import com.ixsatec.platform.ext.form.Form;

import java.util.List;

/**
 * 检查字段是否被其他字段的公式引用，返回引用它的字段标签（以“、”分隔），未被引用时返回空串
 */
public class FieldIsUsedInFormula {

	public static String check(Form form, String fieldName) {
		if (fieldName == null || fieldName.length() == 0) {
			return "";
		}
		String label = form.fieldLabel(fieldName);
		FormulaEval fe = new FormulaEval(form);
		StringBuffer sb = new StringBuffer();
		for (String fn : FormulaEval.formulaFieldNames(form)) {
			if (fn.equals(fieldName)) {
				continue;
			}
			String formula = FormulaEval.formulaText(form, fn);
			boolean used = false;
			try {
				List<String> refs = fe.referencedFields(formula);
				used = refs.contains(fieldName);
			} catch (Exception ex) {
				// 公式有语法错误时按文本查找
				used = label != null && label.length() > 0 && formula.indexOf(label) > -1;
			}
			if (used) {
				if (sb.length() > 0) {
					sb.append("、");
				}
				sb.append(form.fieldLabel(fn));
			}
		}
		return sb.toString();
	}
}
