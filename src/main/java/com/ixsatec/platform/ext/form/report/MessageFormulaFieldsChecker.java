package com.ixsatec.platform.ext.form.report;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.trigger.context.XmlNodes;
import com.ixsatec.platform.ext.form.trigger.process.FormulaNames;

import org.w3c.dom.Node;

/**
 * 检查报表公式消息的公式中引用的名字，sendType="main" 为主消息；正确时返回空串
 */
public class MessageFormulaFieldsChecker {

	public static String checkReceivers(Form form, String reportLabel, String sendType) {
		return check(form, reportLabel, sendType, "receivers", "接收人");
	}

	public static String checkContent(Form form, String reportLabel, String sendType) {
		return check(form, reportLabel, sendType, "content", "内容");
	}

	public static String checkSubject(Form form, String reportLabel, String sendType) {
		return check(form, reportLabel, sendType, "subject", "主题");
	}

	public static String checkFireTime(Form form, String reportLabel, String sendType) {
		return check(form, reportLabel, sendType, "firetime", "发送时间");
	}

	private static String check(Form form, String reportLabel, String sendType, String child, String what) {
		Node rn = ReporterBuilder.findReportNode(form, null, reportLabel);
		if (rn == null) {
			return "报表公式“" + reportLabel + "”不存在";
		}
		String formula = XmlNodes.childText(XmlNodes.child(rn, "main".equals(sendType) ? "mainMessage" : "message"), child);
		String info = FormulaNames.unknown(formula, FormulaNames.forReport(form, rn));
		return info.length() == 0 ? "" : "消息" + what + info;
	}
}
