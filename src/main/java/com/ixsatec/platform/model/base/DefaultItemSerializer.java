package com.ixsatec.platform.model.base;

import java.beans.PropertyDescriptor;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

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
 * 企业级对象与entry XML之间的转换：
 * &lt;entry&gt;&lt;id/&gt;&lt;title/&gt;&lt;created/&gt;...&lt;content type="xml"&gt;&lt;类型元素&gt;属性...&lt;/类型元素&gt;&lt;/content&gt;&lt;/entry&gt;
 * 定义类对象（ItemType）的内容本身就是&lt;content&gt;元素，其属性直接放在entry下。
 */
public class DefaultItemSerializer implements ItemSerializer {

	private static final List<String> ENTRY_PROPERTIES = Arrays.asList("id", "title", "created", "updated",
			"creatorname", "creatornum", "updatorname", "updatornum");

	private Class<? extends Item> itemClass;
	private String element;

	public DefaultItemSerializer(Class<? extends Item> itemClass, String element) {
		this.itemClass = itemClass;
		this.element = element;
	}

	public String serialize(Item item) {
		try {
			boolean isType = item instanceof ItemType;
			StringBuilder entry = new StringBuilder("<entry>");
			StringBuilder content = new StringBuilder();
			for (PropertyDescriptor pd : ItemTable.properties(item.getClass())) {
				if (pd.getReadMethod() == null || pd.getWriteMethod() == null || !ItemTable.isSimple(pd.getPropertyType()))
					continue;
				String name = pd.getName();
				if (name.equals("content") && isType)
					continue;
				StringBuilder sb = ENTRY_PROPERTIES.contains(name) || isType ? entry : content;
				sb.append("<").append(name).append(">").append(format(pd.getReadMethod().invoke(item)))
						.append("</").append(name).append(">");
			}
			if (isType) {
				entry.append(item.getContent() == null ? "<content/>" : item.getContent());
			} else {
				entry.append("<content type=\"xml\"><").append(element).append(">").append(content)
						.append("</").append(element).append("></content>");
			}
			return entry.append("</entry>").toString();
		} catch (Exception ex) {
			throw new RuntimeException("序列化出错", ex);
		}
	}

	public Item deserialize(String xml) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setExpandEntityReferences(false);
			Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			Item item = itemClass.newInstance();
			boolean isType = item instanceof ItemType;
			for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element))
					continue;
				if ("content".equals(n.getNodeName())) {
					if (isType) {
						item.setContent(toXml(n));
					} else {
						for (Node t = n.getFirstChild(); t != null; t = t.getNextSibling()) {
							if (t instanceof Element)
								setProperties(item, t);
						}
					}
				} else {
					setProperty(item, (Element) n);
				}
			}
			if (item.getId() != null && item.getId().trim().length() == 0)
				item.setId(null);
			return item;
		} catch (Exception ex) {
			throw new RuntimeException("反序列化出错", ex);
		}
	}

	public String transform(Item item) {
		return item.getTitle() == null ? item.getId() : item.getTitle();
	}

	private void setProperties(Item item, Node parent) throws Exception {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element)
				setProperty(item, (Element) n);
		}
	}

	private void setProperty(Item item, Element e) throws Exception {
		for (PropertyDescriptor pd : ItemTable.properties(item.getClass())) {
			if (pd.getName().equals(e.getNodeName()) && pd.getWriteMethod() != null
					&& ItemTable.isSimple(pd.getPropertyType())) {
				String text = e.getTextContent();
				if (text.length() > 0 || pd.getPropertyType() == String.class)
					pd.getWriteMethod().invoke(item, ItemTable.convert(text, pd.getPropertyType()));
				return;
			}
		}
	}

	private static String format(Object value) {
		if (value == null)
			return "";
		if (value instanceof Date)
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
		return value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String toXml(Node node) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter sw = new StringWriter();
		t.transform(new DOMSource(node), new StreamResult(sw));
		return sw.toString();
	}
}
