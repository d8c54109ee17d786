package com.ixsatec.platform.ext.form.trigger.process;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.report.ReporterBuilder;
import com.ixsatec.platform.ext.form.trigger.context.Filter;
import com.ixsatec.platform.ext.form.trigger.context.FilterItem;
import com.ixsatec.platform.ext.form.trigger.context.XmlNodes;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 检查过滤条件的组合（比较方式、字段、取值个数、and/or 与括号），正确时返回空串，否则返回提示
 */
public class FilterGroupChecker {

	/**
	 * 表单的数据过滤条件
	 */
	public static String checkFilter(Form form) {
		return checkNode(form.selectSingleNode("/entry/content/form/filter"), form);
	}

	/**
	 * 应用的表单过滤条件
	 */
	public static String checkAppFilter(Form form, String filterLabel) {
		Node node = null;
		for (Node n : nodes(form, "/entry/content/form/appfilters/filter")) {
			if (XmlNodes.attr(n, "label").equals(filterLabel)) {
				node = n;
				break;
			}
		}
		if (node == null) {
			return "过滤条件“" + filterLabel + "”不存在";
		}
		return checkNode(node, form);
	}

	/**
	 * 回写公式（或报表公式）执行条件的数据源过滤条件
	 */
	public static String checkCondition(Form form, String triggerLabel, String sourceFormId) {
		Node dn = definition(form, triggerLabel);
		if (dn == null) {
			return "公式“" + triggerLabel + "”不存在";
		}
		Node source = XmlNodes.child(XmlNodes.child(dn, "condition"), "source");
		return checkNode(XmlNodes.child(source, "filter"), sourceForm(form, sourceFormId, source));
	}

	/**
	 * 报表公式数据源的过滤条件
	 */
	public static String checkReport(Form form, String reportLabel, String sourceFormId) {
		Node rn = ReporterBuilder.findReportNode(form, null, reportLabel);
		if (rn == null) {
			return "报表公式“" + reportLabel + "”不存在";
		}
		Node source = XmlNodes.child(rn, "source");
		return checkNode(XmlNodes.child(source, "filter"), sourceForm(form, sourceFormId, source));
	}

	/**
	 * 报表公式目标（本表单）的过滤条件
	 */
	public static String checkReportTarget(Form form, String reportLabel) {
		Node rn = ReporterBuilder.findReportNode(form, null, reportLabel);
		if (rn == null) {
			return "报表公式“" + reportLabel + "”不存在";
		}
		return checkNode(XmlNodes.child(XmlNodes.child(rn, "target"), "filter"), form);
	}

	/**
	 * 手动、定时回写公式组的上下文记录过滤条件
	 */
	public static String checkContext(Form form, String triggerLabel, String groupId) {
		return checkNode(form.selectSingleNode("/entry/content/form/triggers/groups//group[@id=\"" + groupId + "\"]/contextRecords/recordSet/filter"), form);
	}

	/**
	 * 回写公式数据源的过滤条件
	 */
	public static String check(Form form, String triggerLabel, String sourceFormId) {
		Node tn = TriggerBuilder.findTriggerNode(form, null, triggerLabel);
		if (tn == null) {
			return "回写公式“" + triggerLabel + "”不存在";
		}
		Node source = XmlNodes.child(tn, "source");
		return checkNode(XmlNodes.child(source, "filter"), sourceForm(form, sourceFormId, source));
	}

	/**
	 * 回写公式目标的过滤条件
	 */
	public static String checkTarget(Form form, String triggerLabel) {
		Node tn = TriggerBuilder.findTriggerNode(form, null, triggerLabel);
		if (tn == null) {
			return "回写公式“" + triggerLabel + "”不存在";
		}
		Node target = XmlNodes.child(tn, "target");
		String formId = XmlNodes.attr(target, "formId").trim();
		Form tform = formId.length() == 0 ? form : FormulaNames.load(form, formId);
		if (tform == null) {
			return "目标表单不存在";
		}
		return checkNode(XmlNodes.child(target, "filter"), tform);
	}

	/**
	 * 用户自定义查询（内容中的 filter 元素，不检查字段）
	 */
	public static String checkCustomFilter(String content) {
		if (content == null || content.trim().length() == 0) {
			return "";
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setExpandEntityReferences(false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(content)));
			Node filter = "filter".equals(doc.getDocumentElement().getNodeName()) ? doc.getDocumentElement() : doc.getElementsByTagName("filter").item(0);
			if (filter == null) {
				return "";
			}
			return checkNode(filter, null);
		} catch (Exception ex) {
			return "查询条件的格式不正确";
		}
	}

	/**
	 * 检查一个 filter 元素；form 为 null 时不检查字段是否存在
	 */
	public static String checkNode(Node filterNode, Form form) {
		if (filterNode == null) {
			return "";
		}
		List<String> errors = new ArrayList<String>();
		List<String> labels = new ArrayList<String>();
		int balance = 0;
		boolean bracketError = false;
		int i = 0;
		for (Node item : XmlNodes.children(filterNode, "item")) {
			i++;
			String label = XmlNodes.attr(item, "label").trim();
			if (label.length() == 0) {
				label = String.valueOf(i);
			}
			if (labels.contains(label)) {
				errors.add("过滤条件名称“" + label + "”重复");
			}
			labels.add(label);
			String type = Filter.normalizeType(XmlNodes.attr(item, "type").trim().length() > 0 ? XmlNodes.attr(item, "type") : XmlNodes.attr(item, "operator"));
			if (!FilterItem.isValidType(type)) {
				errors.add("过滤条件“" + label + "”的比较方式“" + XmlNodes.attr(item, "type") + "”无效");
				continue;
			}
			String concat = XmlNodes.attr(item, "concat").trim();
			if (concat.length() > 0 && !"and".equalsIgnoreCase(concat) && !"or".equalsIgnoreCase(concat)) {
				errors.add("过滤条件“" + label + "”的组合方式“" + concat + "”无效，应为 and 或 or");
			}
			String fieldName = XmlNodes.attr(item, "fieldName").trim();
			if (fieldName.length() == 0) {
				fieldName = XmlNodes.attr(item, "name").trim();
			}
			if (!"BOOL".equals(type)) {
				if (fieldName.length() == 0) {
					errors.add("过滤条件“" + label + "”没有选择字段");
				} else if (form != null && form.getId() != null && !FormulaNames.hasField(form, fieldName)) {
					errors.add("过滤条件“" + label + "”的字段“" + fieldName + "”在表单“" + form.getLabel() + "”中不存在");
				}
			}
			int values = 0;
			for (String v : Filter.valueFormulas(item)) {
				if (v.length() > 0) {
					values++;
				}
			}
			boolean noValue = "ASC".equals(type) || "DESC".equals(type) || "ISNULL".equals(type) || "ISNOTNULL".equals(type);
			if (!noValue && values == 0) {
				errors.add("过滤条件“" + label + "”没有设置取值");
			}
			balance += count(XmlNodes.attr(item, "leftBracket"), '(');
			balance -= count(XmlNodes.attr(item, "rightBracket"), ')');
			if (balance < 0) {
				bracketError = true;
			}
		}
		if (bracketError || balance != 0) {
			errors.add("过滤条件的括号不匹配");
		}
		StringBuffer sb = new StringBuffer();
		for (String e : errors) {
			if (sb.length() > 0) {
				sb.append("；");
			}
			sb.append(e);
		}
		return sb.toString();
	}

	private static int count(String value, char c) {
		String v = value == null ? "" : value.trim();
		if (v.length() == 0) {
			return 0;
		}
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException ex) {
		}
		int n = 0;
		for (int i = 0; i < v.length(); i++) {
			if (v.charAt(i) == c) {
				n++;
			}
		}
		return n;
	}

	/**
	 * 回写公式或报表公式的定义元素
	 */
	static Node definition(Form form, String label) {
		Node n = TriggerBuilder.findTriggerNode(form, null, label);
		if (n == null) {
			n = ReporterBuilder.findReportNode(form, null, label);
		}
		return n;
	}

	static Form sourceForm(Form form, String sourceFormId, Node sourceNode) {
		String formId = sourceFormId;
		if (formId == null || formId.trim().length() == 0 || "undefined".equals(formId) || "null".equals(formId)) {
			formId = XmlNodes.attr(sourceNode, "formId");
		}
		return FormulaNames.load(form, formId);
	}

	static List<Node> nodes(Form form, String xpath) {
		List<Node> list = new ArrayList<Node>();
		try {
			NodeList nl = form.evaluateXpath(xpath).nodelist();
			for (int i = 0; nl != null && i < nl.getLength(); i++) {
				list.add(nl.item(i));
			}
		} catch (Exception ex) {
		}
		return list;
	}
}
