package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.model.exception.ValidationException;
import com.ixsatec.platform.util.XmlSerializer;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 表单定义的局部修改：只替换（或添加）一个字段的定义节点
 */
public class FormPartialUpdate {

	public static void partialProcess(Form form, String fieldXml, String fieldName) {
		Element newField = parseField(fieldXml);
		if (newField.getAttribute("name").length() == 0) {
			newField.setAttribute("name", fieldName);
		}
		if (!newField.getAttribute("name").equalsIgnoreCase(fieldName)) {
			throw new ValidationException("字段名称与要修改的字段“" + fieldName + "”不一致");
		}
		Document doc = form.getDocument();
		if (doc == null) {
			throw new ValidationException("表单定义无效");
		}
		Node fields = form.selectSingleNode("/entry/content/form/fields");
		if (fields == null) {
			Node formNode = form.selectSingleNode("/entry/content/form");
			if (formNode == null) {
				throw new ValidationException("表单定义缺少form节点");
			}
			fields = doc.createElement("fields");
			formNode.appendChild(fields);
		}
		Node imported = doc.importNode(newField, true);
		Node old = null;
		NodeList nl = fields.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n instanceof Element && "field".equals(n.getNodeName())
					&& fieldName.equalsIgnoreCase(((Element) n).getAttribute("name"))) {
				old = n;
				break;
			}
		}
		if (old != null) {
			fields.replaceChild(imported, old);
		} else {
			fields.appendChild(imported);
		}
		// 重新设置内容，清除表单上缓存的XPath结果
		form.setContent(XmlSerializer.serialize(form.selectSingleNode("/entry/content"), true));
	}

	private static Element parseField(String fieldXml) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(false);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(fieldXml.trim())));
			Element root = doc.getDocumentElement();
			if ("field".equals(root.getNodeName())) {
				return root;
			}
			NodeList nl = root.getElementsByTagName("field");
			if (nl.getLength() > 0) {
				return (Element) nl.item(0);
			}
		} catch (Exception ex) {
			throw new ValidationException("字段定义不是有效的XML");
		}
		throw new ValidationException("字段定义中缺少field节点");
	}
}
