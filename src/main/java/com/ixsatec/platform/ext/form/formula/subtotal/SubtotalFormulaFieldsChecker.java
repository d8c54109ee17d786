package com.ixsatec.platform.ext.form.formula.subtotal;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.formula.FormulaEval;

import java.util.Map;

/**
 * 计算前对小计公式的检查：分组字段和小计项存在、公式不为空
 * 返回空串表示通过（语法错误由 SubtotalFormulaEval 报告）
 */
public class SubtotalFormulaFieldsChecker {

	public static String check(Form form, String groupByFieldName, String fieldLabel) {
		if (groupByFieldName == null || form.fieldType(groupByFieldName) == null
				|| form.fieldType(groupByFieldName).length() == 0) {
			return "分组字段不存在";
		}
		Map<String, String> formulas = SubtotalFormulaEval.subtotalFormulas(form);
		String key = groupByFieldName + "#" + fieldLabel;
		if (!formulas.containsKey(key)) {
			return "分组字段“" + form.fieldLabel(groupByFieldName) + "”的小计项“" + fieldLabel + "”不存在";
		}
		String formula = FormulaEval.normalizeFormula(formulas.get(key));
		if (formula == null || formula.length() == 0) {
			return "公式不能为空";
		}
		return "";
	}
}
