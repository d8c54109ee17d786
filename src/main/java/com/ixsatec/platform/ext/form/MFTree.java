package com.ixsatec.platform.ext.form;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 树形字段节点的查找：节点ID、节点路径（如“/华东/上海”）与节点值之间的转换
 * 节点来自字段定义中的编码（tree/coding）：依次为“节点ID,节点值,层次编码[,附加项]”，
 * 层次编码是从根节点0开始的节点ID序列，如“0-1-5”。
 */
public class MFTree {

	private static final Pattern DIGITS = Pattern.compile("\\d+");

	private static final Pattern CODING = Pattern.compile("\\d+(-\\d+)*");

	/**
	 * 节点ID对应的路径，根节点之下的各级节点值以“/”分隔并以“/”开头；找不到时返回null
	 */
	public static String treeNodePath(String tableName, String fieldName, String nodeId, Form form) {
		if (nodeId == null || nodeId.trim().length() == 0) {
			return null;
		}
		if ("0".equals(nodeId.trim())) {
			return form.fieldLabel(fieldName);
		}
		List<String[]> nodes = parse(form.treeCoding(fieldName));
		String[] node = find(nodes, nodeId.trim());
		if (node == null) {
			return null;
		}
		return path(nodes, node);
	}

	/**
	 * 路径对应的节点ID；路径可带或不带开头的“/”及根节点（字段标签）；找不到时返回null
	 */
	public static String treeNodeId(String tableName, String fieldName, String nodePath, Form form) {
		if (nodePath == null || nodePath.trim().length() == 0) {
			return null;
		}
		String fieldLabel = form.fieldLabel(fieldName);
		String path = normalize(nodePath.trim(), fieldLabel);
		if (path.length() == 0) {
			return "0";
		}
		List<String[]> nodes = parse(form.treeCoding(fieldName));
		for (String[] node : nodes) {
			if ("0".equals(node[0])) {
				continue;
			}
			if (path.equals(path(nodes, node))) {
				return node[0];
			}
		}
		return null;
	}

	/**
	 * 节点值（或路径）对应的节点ID，同值的节点取第一个；找不到时返回null
	 */
	public static String treeNodeIdByNodeValue(String tableName, String fieldName, String nodeValue, Form form) {
		if (nodeValue == null || nodeValue.trim().length() == 0) {
			return null;
		}
		String value = nodeValue.trim();
		if (value.indexOf("/") > -1) {
			return treeNodeId(tableName, fieldName, value, form);
		}
		if (value.equals(form.fieldLabel(fieldName))) {
			return "0";
		}
		for (String[] node : parse(form.treeCoding(fieldName))) {
			if (!"0".equals(node[0]) && value.equals(node[1])) {
				return node[0];
			}
		}
		return null;
	}

	/**
	 * 解析树的编码，每个节点为{节点ID, 节点值, 层次编码}
	 */
	public static List<String[]> parse(String coding) {
		List<String[]> nodes = new ArrayList<String[]>();
		if (coding == null || coding.trim().length() == 0) {
			return nodes;
		}
		String[] parts = coding.trim().split(",");
		int stride = valid(parts, 4) ? 4 : (valid(parts, 3) ? 3 : 4);
		for (int i = 0; i + 2 < parts.length; i += stride) {
			nodes.add(new String[] { parts[i].trim(), parts[i + 1], parts[i + 2].trim() });
		}
		return nodes;
	}

	private static boolean valid(String[] parts, int stride) {
		if (parts.length < 3 || (parts.length % stride != 0 && parts.length % stride != 3)) {
			return false;
		}
		for (int i = 0; i + 2 < parts.length; i += stride) {
			String id = parts[i].trim();
			String coding = parts[i + 2].trim();
			if (!DIGITS.matcher(id).matches() || !CODING.matcher(coding).matches()) {
				return false;
			}
			if (!(coding.equals(id) || coding.endsWith("-" + id))) {
				return false;
			}
		}
		return true;
	}

	private static String[] find(List<String[]> nodes, String nodeId) {
		for (String[] node : nodes) {
			if (node[0].equals(nodeId)) {
				return node;
			}
		}
		return null;
	}

	private static String path(List<String[]> nodes, String[] node) {
		String[] ids = node[2].split("-");
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < ids.length; i++) {
			String[] n = find(nodes, ids[i]);
			sb.append("/").append(n == null ? "" : n[1]);
		}
		return sb.length() == 0 ? "/" : sb.toString();
	}

	private static String normalize(String nodePath, String fieldLabel) {
		String path = nodePath;
		if (fieldLabel != null && fieldLabel.length() > 0) {
			if (path.equals(fieldLabel) || path.equals("/" + fieldLabel)) {
				return "";
			}
			if (path.startsWith("/" + fieldLabel + "/")) {
				path = path.substring(fieldLabel.length() + 1);
			} else if (path.startsWith(fieldLabel + "/")) {
				path = path.substring(fieldLabel.length());
			}
		}
		if ("/".equals(path)) {
			return "";
		}
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}
}
