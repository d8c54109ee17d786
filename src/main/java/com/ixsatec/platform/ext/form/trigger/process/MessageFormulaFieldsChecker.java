package com.ixsatec.platform.ext.form.trigger.process;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.trigger.context.XmlNodes;

import org.w3c.dom.Node;

/**
 * 检查回写公式消息（message、innerMessage）的公式中引用的名字；正确时返回空串
 */
public class MessageFormulaFieldsChecker {

	public static String checkReceiversInner(Form form, String triggerLabel, String kind) {
		return check(form, triggerLabel, "innerMessage", "receivers", "接收人");
	}

	public static String checkMailtosInner(Form form, String triggerLabel, String kind) {
		return check(form, triggerLabel, "innerMessage", "mailtos", "邮件地址");
	}

	public static String checkSmstosInner(Form form, String triggerLabel, String kind) {
		return check(form, triggerLabel, "innerMessage", "smstos", "手机号");
	}

	public static String checkContentInner(Form form, String triggerLabel, String kind) {
		return check(form, triggerLabel, "innerMessage", "content", "内容");
	}

	public static String checkSubjectInner(Form form, String triggerLabel, String kind) {
		return check(form, triggerLabel, "innerMessage", "subject", "主题");
	}

	public static String checkFireTimeInner(Form form, String triggerLabel, String kind) {
		return check(form, triggerLabel, "innerMessage", "firetime", "发送时间");
	}

	public static String checkReceivers(Form form, String triggerLabel, String kind) {
		return check(form, triggerLabel, "message", "receivers", "接收人");
	}

	public static String checkMailtos(Form form, String triggerLabel, String kind) {
		return check(form, triggerLabel, "message", "mailtos", "邮件地址");
	}

	public static String checkSmstos(Form form, String triggerLabel, String kind) {
		return check(form, triggerLabel, "message", "smstos", "手机号");
	}

	public static String checkContent(Form form, String triggerLabel, String kind) {
		return check(form, triggerLabel, "message", "content", "内容");
	}

	public static String checkSubject(Form form, String triggerLabel, String kind) {
		return check(form, triggerLabel, "message", "subject", "主题");
	}

	public static String checkFireTime(Form form, String triggerLabel, String kind) {
		return check(form, triggerLabel, "message", "firetime", "发送时间");
	}

	private static String check(Form form, String triggerLabel, String message, String child, String what) {
		Node tn = TriggerBuilder.findTriggerNode(form, null, triggerLabel);
		if (tn == null) {
			return "回写公式“" + triggerLabel + "”不存在";
		}
		String formula = XmlNodes.childText(XmlNodes.child(tn, message), child);
		String info = FormulaNames.unknown(formula, FormulaNames.forTrigger(form, tn));
		return info.length() == 0 ? "" : "消息" + what + info;
	}
}
