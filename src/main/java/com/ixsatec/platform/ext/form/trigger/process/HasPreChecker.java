package com.ixsatec.platform.ext.form.trigger.process;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.trigger.context.ValueConverter;
import com.ixsatec.platform.ext.form.trigger.context.XmlNodes;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * 表单当前的修改回写公式是否有前置处理（type="before"）或用到记录修改前的值（原.字段标题）：
 * 有时更新导入要把修改前的记录整行复制到临时表，供导入后执行回写公式
 */
public class HasPreChecker {

	public static boolean check(Form form) {
		if (form == null || !form.isEnableTrigger()) {
			return false;
		}
		Map<String, String> current = form.getCurrentTriggerGroupNames();
		for (Node tn : TriggerBuilder.triggerNodes(form)) {
			if (!"update".equals(XmlNodes.attr(tn, "on")) || !XmlNodes.isTrue(tn, "enable", true)) {
				continue;
			}
			if (!TriggerBuilder.groupId(tn).equals(current.get("update"))) {
				continue;
			}
			if ("before".equals(XmlNodes.attr(tn, "type"))) {
				return true;
			}
			for (String text : FieldReferencePersister.formulaTexts(tn)) {
				if (text.indexOf(ValueConverter.PRE) >= 0) {
					return true;
				}
			}
		}
		return false;
	}
}
