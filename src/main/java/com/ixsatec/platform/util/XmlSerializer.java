package com.ixsatec.platform.util;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM转字符串，按XPath修改属性值和节点文本
 */
public class XmlSerializer {

	// 用JDK自带的实现：类路径上的xalan 2.7.3缺少serializer包，按服务查找会找到它
	private static final TransformerFactory TRANSFORMER_FACTORY = createTransformerFactory();

	private static final ThreadLocal<XPath> XPATH = new ThreadLocal<XPath>() {
		@Override
		protected XPath initialValue() {
			return XPathFactory.newInstance().newXPath();
		}
	};

	public static String serialize(Node node, boolean omitXmlDeclaration) {
		if (node == null) {
			return null;
		}
		try {
			Transformer transformer;
			synchronized (TRANSFORMER_FACTORY) {
				transformer = TRANSFORMER_FACTORY.newTransformer();
			}
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDeclaration ? "yes" : "no");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			StringWriter sw = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(sw));
			return sw.toString();
		} catch (Exception ex) {
			throw new RuntimeException("XmlSerializer.serialize", ex);
		}
	}

	/**
	 * xpath形如 /a/b/@name；属性不存在时在其元素上新建，value为null时删除属性
	 */
	public static void setAttributeValue(Document doc, String xpath, String value) {
		Node node = select(doc, xpath);
		if (node instanceof Attr) {
			Attr attr = (Attr) node;
			if (value == null) {
				attr.getOwnerElement().removeAttributeNode(attr);
			} else {
				attr.setValue(value);
			}
			return;
		}
		int at = xpath.lastIndexOf("/@");
		if (node == null && value != null && at > 0) {
			Node owner = select(doc, xpath.substring(0, at));
			if (owner instanceof Element) {
				((Element) owner).setAttribute(xpath.substring(at + 2), value);
			}
		}
	}

	/**
	 * 设置xpath所指元素的文本；元素不存在时在其父元素下新建
	 */
	public static void setNodeText(Document doc, String xpath, String text) {
		Node node = select(doc, xpath);
		if (node == null) {
			int slash = xpath.lastIndexOf('/');
			if (text == null || slash < 1) {
				return;
			}
			Node parent = select(doc, xpath.substring(0, slash));
			if (!(parent instanceof Element)) {
				return;
			}
			node = doc.createElement(xpath.substring(slash + 1));
			parent.appendChild(node);
		}
		node.setTextContent(text == null ? "" : text);
	}

	private static TransformerFactory createTransformerFactory() {
		try {
			return TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", null);
		} catch (Exception ex) {
			return TransformerFactory.newInstance();
		}
	}

	private static Node select(Document doc, String xpath) {
		if (doc == null) {
			return null;
		}
		try {
			return (Node) XPATH.get().evaluate(xpath, doc, XPathConstants.NODE);
		} catch (Exception ex) {
			throw new RuntimeException("XmlSerializer: " + xpath, ex);
		}
	}
}
