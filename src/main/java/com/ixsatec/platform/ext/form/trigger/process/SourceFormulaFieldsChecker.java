package com.ixsatec.platform.ext.form.trigger.process;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.trigger.context.Filter;
import com.ixsatec.platform.ext.form.trigger.context.XmlNodes;

import java.util.Set;

import org.w3c.dom.Node;

/**
 * 检查一个过滤项：过滤项和它的字段存在，取值公式中引用的名字存在；正确时返回空串
 */
public class SourceFormulaFieldsChecker {

	/**
	 * 表单数据过滤条件的过滤项
	 */
	public static String checkFilter(Form form, String itemLabel) {
		return checkItem(form.selectSingleNode("/entry/content/form/filter"), itemLabel, form, null);
	}

	/**
	 * 应用表单过滤条件的过滤项
	 */
	public static String checkAppFilter(Form form, String filterLabel, String itemLabel) {
		for (Node n : FilterGroupChecker.nodes(form, "/entry/content/form/appfilters/filter")) {
			if (XmlNodes.attr(n, "label").equals(filterLabel)) {
				return checkItem(n, itemLabel, form, null);
			}
		}
		return "过滤条件“" + filterLabel + "”不存在";
	}

	/**
	 * 执行条件数据源的过滤项
	 */
	public static String checkConditionSource(Form form, String triggerLabel, String sourceFormId, String itemLabel) {
		Node dn = FilterGroupChecker.definition(form, triggerLabel);
		if (dn == null) {
			return "公式“" + triggerLabel + "”不存在";
		}
		Node source = XmlNodes.child(XmlNodes.child(dn, "condition"), "source");
		return checkItem(XmlNodes.child(source, "filter"), itemLabel, FilterGroupChecker.sourceForm(form, sourceFormId, source), names(form, dn));
	}

	/**
	 * 回写公式数据源的过滤项
	 */
	public static String check(Form form, String triggerLabel, String sourceFormId, String itemLabel) {
		Node tn = TriggerBuilder.findTriggerNode(form, null, triggerLabel);
		if (tn == null) {
			return "回写公式“" + triggerLabel + "”不存在";
		}
		Node source = XmlNodes.child(tn, "source");
		return checkItem(XmlNodes.child(source, "filter"), itemLabel, FilterGroupChecker.sourceForm(form, sourceFormId, source), FormulaNames.forTrigger(form, tn));
	}

	static Set<String> names(Form form, Node dn) {
		return "report".equals(dn.getNodeName()) ? FormulaNames.forReport(form, dn) : FormulaNames.forTrigger(form, dn);
	}

	/**
	 * 检查 filter 元素中名为 itemLabel 的过滤项；fieldForm 为字段所属的表单，names 为 null 时不检查名字
	 */
	public static String checkItem(Node filterNode, String itemLabel, Form fieldForm, Set<String> names) {
		Node item = null;
		int i = 0;
		for (Node n : XmlNodes.children(filterNode, "item")) {
			i++;
			String label = XmlNodes.attr(n, "label").trim();
			if (label.length() == 0) {
				label = String.valueOf(i);
			}
			if (label.equals(itemLabel)) {
				item = n;
				break;
			}
		}
		if (item == null) {
			return "过滤条件“" + itemLabel + "”不存在";
		}
		String fieldName = XmlNodes.attr(item, "fieldName").trim();
		if (fieldName.length() == 0) {
			fieldName = XmlNodes.attr(item, "name").trim();
		}
		if (fieldName.length() > 0 && fieldForm != null && fieldForm.getId() != null && !FormulaNames.hasField(fieldForm, fieldName)) {
			return "过滤条件“" + itemLabel + "”的字段“" + fieldName + "”在表单“" + fieldForm.getLabel() + "”中不存在";
		}
		if (names != null) {
			for (String v : Filter.valueFormulas(item)) {
				String info = FormulaNames.unknown(v, names);
				if (info.length() > 0) {
					return "过滤条件“" + itemLabel + "”的" + info;
				}
			}
		}
		return "";
	}
}
