package com.ixsatec.platform.ext.form.formula.sum;

import com.ixsatec.platform.ext.form.Form;

import java.util.Map;

/**
 * 检查字段（或汇总项）是否被汇总公式引用，返回引用它的汇总项标签（以“、”分隔），未被引用时返回空串
 */
public class SumFieldIsUsedInSumFormula {

	public static String check(Form form, String fieldLabel) {
		if (fieldLabel == null || fieldLabel.length() == 0) {
			return "";
		}
		Map<String, String> formulas = SumFormulaEval.sumFormulas(form);
		SumFormulaEval fe = new SumFormulaEval(form);
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, String> entry : formulas.entrySet()) {
			if (entry.getKey().equals(fieldLabel)) {
				continue;
			}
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
				sb.append(entry.getKey());
			}
		}
		return sb.toString();
	}
}
