package com.ixsatec.platform.ext.form.report;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.trigger.context.XmlNodes;
import com.ixsatec.platform.ext.form.trigger.process.FormulaNames;

import org.w3c.dom.Node;

/**
 * 检查报表公式主条件（type="main"）或条件中引用的名字；正确时返回空串
 */
public class ConditionFormulaFieldsChecker {

	public static String check(Form form, String reportLabel, String type) {
		Node rn = ReporterBuilder.findReportNode(form, null, reportLabel);
		if (rn == null) {
			return "报表公式“" + reportLabel + "”不存在";
		}
		boolean main = "main".equals(type);
		String formula = XmlNodes.childText(XmlNodes.child(rn, main ? "mainCondition" : "condition"), "formula");
		String info = FormulaNames.unknown(formula, FormulaNames.forReport(form, rn));
		return info.length() == 0 ? "" : (main ? "主条件" : "条件") + info;
	}
}
