package com.ixsatec.platform.ext.form.trigger.process;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.trigger.context.XmlNodes;

import org.w3c.dom.Node;

/**
 * 检查回写公式的执行条件和条件提示中引用的名字；正确时返回空串
 */
public class ConditionFormulaFieldsChecker {

	public static String check(Form form, String triggerLabel) {
		return check(form, triggerLabel, "formula", "执行条件");
	}

	public static String checkMessage(Form form, String triggerLabel) {
		return check(form, triggerLabel, "message", "条件提示");
	}

	private static String check(Form form, String triggerLabel, String child, String what) {
		Node tn = TriggerBuilder.findTriggerNode(form, null, triggerLabel);
		if (tn == null) {
			return "回写公式“" + triggerLabel + "”不存在";
		}
		String formula = XmlNodes.childText(XmlNodes.child(tn, "condition"), child);
		String info = FormulaNames.unknown(formula, FormulaNames.forTrigger(form, tn));
		return info.length() == 0 ? "" : what + info;
	}
}
