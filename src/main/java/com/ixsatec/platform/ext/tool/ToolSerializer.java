package com.ixsatec.platform.ext.tool;

import com.ixsatec.platform.model.base.DefaultItemSerializer;
import com.ixsatec.platform.model.base.Item;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * 工具的序列化：导出表单集、应用时生成的工具用&lt;title&gt;、&lt;description&gt;给出名称和描述，
 * 没有label、desc时以它们为准
 */
public class ToolSerializer extends DefaultItemSerializer {

	public ToolSerializer() {
		super(Tool.class, "tool");
	}

	@Override
	public Item deserialize(String xml) {
		Tool tool = (Tool) super.deserialize(xml);
		if (isBlank(tool.getLabel()) && !isBlank(tool.getTitle()))
			tool.setLabel(tool.getTitle());
		if (isBlank(tool.getTitle()) && !isBlank(tool.getLabel()))
			tool.setTitle(tool.getLabel());
		if (tool.getDesc() == null) {
			String description = entryChildText(xml, "description");
			tool.setDesc(description == null ? "" : description);
		}
		return tool;
	}

	private static String entryChildText(String xml, String name) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setExpandEntityReferences(false);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && name.equals(n.getNodeName()))
					return n.getTextContent();
			}
		} catch (Exception ex) {
		}
		return null;
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}
}
