package com.ixsatec.platform.workspace.user;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemSerializer;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 空间成员的序列化器
 * 输出：&lt;entry&gt;&lt;id&gt;用户id&lt;/id&gt;&lt;content type="xml"&gt;&lt;spaceuser&gt;&lt;userId/&gt;&lt;account/&gt;&lt;xname/&gt;&lt;spaceId/&gt;
 * &lt;/spaceuser&gt;&lt;/content&gt;&lt;/entry&gt;；
 * 提交：&lt;spaceuser&gt;&lt;spaceId/&gt;&lt;members&gt;&lt;member id="用户id" name=""/&gt;&lt;/members&gt;&lt;/spaceuser&gt;
 */
public class SpaceUserSerializer implements ItemSerializer {

	public String serialize(Item item) {
		SpaceUser su = (SpaceUser) item;
		StringBuilder sb = new StringBuilder("<entry>");
		append(sb, "id", su.getId());
		append(sb, "title", su.getName());
		sb.append("<content type=\"xml\"><spaceuser>");
		append(sb, "userId", su.getUserId());
		append(sb, "account", su.getAccount());
		append(sb, "xname", su.getName());
		append(sb, "spaceId", su.getSpaceId());
		sb.append("</spaceuser></content></entry>");
		return sb.toString();
	}

	public Item deserialize(String xml) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			SpaceUser su = new SpaceUser();
			su.setSpaceId(text(doc, "spaceId"));
			su.setUserId(text(doc, "userId"));
			NodeList members = doc.getElementsByTagName("member");
			for (int i = 0; i < members.getLength(); i++) {
				Element m = (Element) members.item(i);
				String id = m.hasAttribute("id") ? m.getAttribute("id") : m.getTextContent();
				if (id != null && id.trim().length() > 0)
					su.getUserIds().add(id.trim());
			}
			return su;
		} catch (Exception ex) {
			throw new RuntimeException("反序列化出错", ex);
		}
	}

	public String transform(Item item) {
		return ((SpaceUser) item).getName();
	}

	private static String text(Document doc, String name) {
		NodeList nl = doc.getElementsByTagName(name);
		if (nl.getLength() == 0)
			return null;
		String s = nl.item(0).getTextContent();
		return s == null || s.trim().length() == 0 ? null : s.trim();
	}

	private static void append(StringBuilder sb, String name, String value) {
		sb.append("<").append(name).append(">");
		if (value != null)
			sb.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		sb.append("</").append(name).append(">");
	}
}
