package com.ixsatec.platform.user;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * 合并用户属性XML（&lt;attributes&gt;...&lt;/attributes&gt;）：用新属性中的某一节（如sendmail）替换原有的同名节
 */
public class AttributeMerger {

	public static String merge(String section, String oldAttrs, String newAttrs) {
		try {
			Document odoc = parse(oldAttrs);
			Document ndoc = parse(newAttrs);
			Element oroot = odoc.getDocumentElement();
			Element nsection = child(ndoc.getDocumentElement(), section);
			if (ndoc.getDocumentElement().getNodeName().equals(section))
				nsection = ndoc.getDocumentElement();
			if (nsection == null)
				return UserSerializer.toXml(oroot);
			Node imported = odoc.importNode(nsection, true);
			Element osection = child(oroot, section);
			if (osection != null)
				oroot.replaceChild(imported, osection);
			else
				oroot.appendChild(imported);
			return UserSerializer.toXml(oroot);
		} catch (Exception ex) {
			throw new RuntimeException("合并用户属性出错", ex);
		}
	}

	private static Document parse(String xml) throws Exception {
		if (xml == null || xml.trim().length() == 0)
			xml = "<attributes/>";
		else if (!xml.trim().startsWith("<"))
			xml = "<attributes/>";
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setExpandEntityReferences(false);
		Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
		if (!"attributes".equals(doc.getDocumentElement().getNodeName())) {
			//只给出一节时包装为<attributes>
			Document wrapped = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = wrapped.createElement("attributes");
			wrapped.appendChild(root);
			root.appendChild(wrapped.importNode(doc.getDocumentElement(), true));
			return wrapped;
		}
		return doc;
	}

	private static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName()))
				return (Element) n;
		}
		return null;
	}
}
