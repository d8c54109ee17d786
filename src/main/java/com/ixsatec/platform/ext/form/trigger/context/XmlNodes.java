package com.ixsatec.platform.ext.form.trigger.context;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 读取回写公式、报表公式定义用的 DOM 小工具
 */
public class XmlNodes {

	/**
	 * 属性值，没有时返回空串
	 */
	public static String attr(Node node, String name) {
		if (node == null || !(node instanceof Element)) {
			return "";
		}
		Element e = (Element) node;
		if (!e.hasAttribute(name)) {
			return "";
		}
		return e.getAttribute(name);
	}

	public static boolean isTrue(Node node, String name, boolean defaultValue) {
		String val = attr(node, name).trim();
		if (val.length() == 0) {
			return defaultValue;
		}
		return "true".equalsIgnoreCase(val) || "1".equals(val) || "yes".equalsIgnoreCase(val);
	}

	/**
	 * 第一个指定名字的子元素
	 */
	public static Node child(Node node, String name) {
		if (node == null) {
			return null;
		}
		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
				return n;
			}
		}
		return null;
	}

	public static List<Node> children(Node node, String name) {
		List<Node> list = new ArrayList<Node>();
		if (node == null) {
			return list;
		}
		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(n.getNodeName()))) {
				list.add(n);
			}
		}
		return list;
	}

	public static String text(Node node) {
		if (node == null) {
			return "";
		}
		String text = node.getTextContent();
		return text == null ? "" : text.trim();
	}

	public static String childText(Node node, String name) {
		return text(child(node, name));
	}

	/**
	 * XML 文本转义
	 */
	public static String escape(Object value) {
		if (value == null) {
			return "";
		}
		String s = value.toString();
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') {
					continue;
				}
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
