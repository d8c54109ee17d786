package com.ixsatec.platform.ext.exchange.export;

import com.ixsatec.platform.ext.form.Form;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * 导出表单定义（MFT、MFD中的form.xml、工具、应用）
 * 得到表单的&lt;entry&gt;…&lt;content&gt;&lt;form …&gt;…&lt;/entry&gt;，可用表单的上下文反序列化；
 * 可改用新的表单名称；MFD中另外记下原表单ID（oldFormId），导入时据此映射表单间的引用。
 */
public class ExportFormUtil {

	public static String serialize(Form form, String newFormLabel, boolean forMFD) {
		String xml = form.getContext().serialize(form);
		boolean rename = newFormLabel != null && newFormLabel.trim().length() > 0;
		if (!rename && !forMFD) {
			return xml;
		}
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(false);
			dbf.setExpandEntityReferences(false);
			Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			Element entry = doc.getDocumentElement();
			if (rename) {
				setChild(doc, entry, "label", newFormLabel.trim());
				setChild(doc, entry, "title", newFormLabel.trim());
			}
			if (forMFD) {
				Element old = child(entry, "oldFormId");
				if (old == null || old.getTextContent().trim().length() == 0) {
					setChild(doc, entry, "oldFormId", form.getOriginalFormId() != null ? form.getOriginalFormId() : form.getId());
				}
			}
			return toString(doc);
		} catch (Exception ex) {
			throw new RuntimeException("导出表单定义出错：" + form.getLabel(), ex);
		}
	}

	private static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName()))
				return (Element) n;
		}
		return null;
	}

	/**
	 * 设置entry下简单属性元素的值，没有时加在content元素之前
	 */
	private static void setChild(Document doc, Element entry, String name, String value) {
		Element e = child(entry, name);
		if (e == null) {
			e = doc.createElement(name);
			Element content = child(entry, "content");
			if (content != null)
				entry.insertBefore(e, content);
			else
				entry.appendChild(e);
		}
		e.setTextContent(value == null ? "" : value);
	}

	private static String toString(Document doc) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		StringWriter sw = new StringWriter();
		t.transform(new DOMSource(doc.getDocumentElement()), new StreamResult(sw));
		return sw.toString();
	}
}
