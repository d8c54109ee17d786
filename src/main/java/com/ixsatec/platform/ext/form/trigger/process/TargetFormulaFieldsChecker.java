package com.ixsatec.platform.ext.form.trigger.process;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.trigger.context.ValueConverter;
import com.ixsatec.platform.ext.form.trigger.context.XmlNodes;

import org.w3c.dom.Node;

/**
 * 检查回写公式的赋值公式和目标过滤项；正确时返回空串
 */
public class TargetFormulaFieldsChecker {

	/**
	 * 赋值公式：前置处理（pickup、openup）给本表单的字段赋值，其余给目标表单的字段赋值
	 */
	public static String checkAssignment(Form form, String triggerLabel, String fieldName, String groupId) {
		Node tn = TriggerBuilder.findTriggerNode(form, groupId, triggerLabel);
		if (tn == null) {
			return "回写公式“" + triggerLabel + "”不存在";
		}
		String action = TriggerBuilder.actionType(tn);
		Form fieldForm;
		Node parent;
		if ("pickup".equals(action) || "openup".equals(action)) {
			fieldForm = form;
			parent = XmlNodes.child(tn, "context");
		} else {
			parent = XmlNodes.child(tn, "target");
			String formId = XmlNodes.attr(parent, "formId").trim();
			fieldForm = formId.length() == 0 ? form : FormulaNames.load(form, formId);
			if (fieldForm == null) {
				return "目标表单不存在";
			}
		}
		if (!FormulaNames.hasField(fieldForm, fieldName)) {
			return "字段“" + fieldName + "”在表单“" + fieldForm.getLabel() + "”中不存在";
		}
		for (Node n : XmlNodes.children(parent, "assignment")) {
			if (fieldName.equalsIgnoreCase(XmlNodes.attr(n, "fieldName").trim())) {
				String info = FormulaNames.unknown(XmlNodes.text(n), FormulaNames.forTrigger(form, tn));
				return info.length() == 0 ? "" : "字段“" + ValueConverter.label(fieldForm, fieldName) + "”的赋值" + info;
			}
		}
		return "字段“" + ValueConverter.label(fieldForm, fieldName) + "”没有赋值公式";
	}

	/**
	 * 目标过滤项
	 */
	public static String check(Form form, String triggerLabel, String itemLabel, String groupId) {
		Node tn = TriggerBuilder.findTriggerNode(form, groupId, triggerLabel);
		if (tn == null) {
			return "回写公式“" + triggerLabel + "”不存在";
		}
		Node target = XmlNodes.child(tn, "target");
		String formId = XmlNodes.attr(target, "formId").trim();
		Form tform = formId.length() == 0 ? form : FormulaNames.load(form, formId);
		if (tform == null) {
			return "目标表单不存在";
		}
		return SourceFormulaFieldsChecker.checkItem(XmlNodes.child(target, "filter"), itemLabel, tform, FormulaNames.forTrigger(form, tn));
	}
}
