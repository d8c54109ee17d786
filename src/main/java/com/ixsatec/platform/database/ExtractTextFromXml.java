package com.ixsatec.platform.database;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 从XML格式的字段值中取出文本（数据库函数EXTRACT_TEXT）和附件ID
 */
public class ExtractTextFromXml {

	/**
	 * XML值的文本内容；不是XML时原样返回
	 */
	public static String extract(String xml) {
		if (xml == null || !xml.trim().startsWith("<"))
			return xml;
		try {
			return parse(xml).getDocumentElement().getTextContent();
		} catch (Exception ex) {
			return xml;
		}
	}

	/**
	 * 附件字段值（&lt;feed&gt;&lt;entry&gt;&lt;id/&gt;...）中各附件的ID
	 */
	public static List<String> extaractIds(String attachmentFieldXml) {
		List<String> ids = new ArrayList<String>();
		if (attachmentFieldXml == null || attachmentFieldXml.trim().length() == 0)
			return ids;
		try {
			NodeList entries = parse(attachmentFieldXml).getElementsByTagName("entry");
			for (int i = 0; i < entries.getLength(); i++) {
				for (Node n = entries.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element && "id".equals(n.getNodeName()))
						ids.add(n.getTextContent());
				}
			}
		} catch (Exception ex) {
		}
		return ids;
	}

	private static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
}
