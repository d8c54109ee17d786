package com.ixsatec.platform.ext.form.formula.subtotal;

import com.ixsatec.platform.ext.form.Form;

import java.util.Map;

/**
 * 检查字段是否被小计公式引用，返回引用它的小计项（“分组字段标签#小计标签”，以“、”分隔），未被引用时返回空串
 */
public class SubtotalFieldIsUsedInSumFormula {

	public static String check(Form form, String fieldLabel) {
		if (fieldLabel == null || fieldLabel.length() == 0) {
			return "";
		}
		Map<String, String> formulas = SubtotalFormulaEval.subtotalFormulas(form);
		if (formulas.size() == 0) {
			return "";
		}
		SubtotalFormulaEval fe = new SubtotalFormulaEval(form);
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, String> entry : formulas.entrySet()) {
			boolean used = false;
			try {
				used = fe.referencedNames(entry.getValue()).contains(fieldLabel);
			} catch (Exception ex) {
				used = entry.getValue().indexOf(fieldLabel) > -1;
			}
			if (used) {
				if (sb.length() > 0) {
					sb.append("、");
				}
				String key = entry.getKey();
				int index = key.indexOf("#");
				sb.append(form.fieldLabel(key.substring(0, index)) + "#" + key.substring(index + 1));
			}
		}
		return sb.toString();
	}
}
