package com.ixsatec.platform.ext.form;

import java.util.List;
import java.util.regex.Pattern;

/**
 * 由树形字段的编码生成界面使用的树定义（嵌套的li/ul节点，根节点为字段标签）
 */
public class TreeDefinitionBuilder {

	private static final Pattern UUID = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

	public static String build(String formId, String fieldName, String treeCoding, String fieldLabel) {
		List<String[]> nodes = MFTree.parse(treeCoding);
		StringBuilder sb = new StringBuilder();
		sb.append("<li nodeId=\"0\" coding=\"0\" noDrag=\"true\" noSiblings=\"true\" noDelete=\"true\" noRename=\"true\">");
		sb.append("<a class=\"\" href=\"#\">").append(escape(fieldLabel == null ? "" : fieldLabel)).append("</a><ul>");
		children(sb, nodes, "0");
		sb.append("</ul></li>");
		return sb.toString();
	}

	private static void children(StringBuilder sb, List<String[]> nodes, String parentCoding) {
		for (String[] node : nodes) {
			String coding = node[2];
			if ("0".equals(node[0]) || !coding.startsWith(parentCoding + "-")
					|| coding.substring(parentCoding.length() + 1).indexOf("-") > -1) {
				continue;
			}
			sb.append("<li coding=\"").append(coding).append("\" nodeid=\"").append(node[0]).append("\">");
			sb.append("<a class=\"\" href=\"#\">").append(escape(node[1])).append("</a><ul>");
			children(sb, nodes, coding);
			sb.append("</ul></li>");
		}
	}

	/**
	 * 是否为UUID格式的字符串（36位）
	 */
	public static boolean isUUID(String value) {
		return value != null && UUID.matcher(value.trim()).matches();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
