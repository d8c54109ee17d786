package com.ixsatec.platform.priviledge;

import com.ixsatec.platform.model.base.DefaultItemSerializer;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemSerializer;
import com.ixsatec.platform.model.security.Authority;
import com.ixsatec.platform.model.security.ItemAcl;
import com.ixsatec.platform.model.security.ItemTypeAcl;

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
 * 权限主体及权限设置的序列化器
 * 组：&lt;authority&gt;...&lt;members&gt;&lt;member&gt;&lt;id/&gt;&lt;name/&gt;&lt;/member&gt;&lt;/members&gt;&lt;/authority&gt;，
 * 提交时成员为&lt;member id="账号" name="名称"/&gt;；
 * 权限设置（itemAcl、itemTypeAcl）提交时可带&lt;authorities&gt;&lt;authority&gt;（新建的单独授权用户）。
 */
public class AuthoritySerializer implements ItemSerializer {

	private DefaultItemSerializer serializer;
	private String element;

	public AuthoritySerializer(Class<? extends Item> itemClass, String element) {
		this.serializer = new DefaultItemSerializer(itemClass, element);
		this.element = element;
	}

	public String serialize(Item item) {
		String xml = serializer.serialize(item);
		if (item instanceof Authority && !((Authority) item).getMembers().isEmpty()) {
			StringBuilder sb = new StringBuilder("<members>");
			for (Authority m : ((Authority) item).getMembers()) {
				sb.append("<member><id>").append(escape(m.getAuthId())).append("</id><name>").append(escape(m.getName()))
						.append("</name><digitalId>").append(escape(m.getDigitalId())).append("</digitalId></member>");
			}
			sb.append("</members>");
			int i = xml.lastIndexOf("</" + element + ">");
			xml = xml.substring(0, i) + sb + xml.substring(i);
		}
		return xml;
	}

	public Item deserialize(String xml) {
		Item item = serializer.deserialize(xml);
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			if (item instanceof Authority) {
				NodeList nl = doc.getElementsByTagName("member");
				for (int i = 0; i < nl.getLength(); i++) {
					Element e = (Element) nl.item(i);
					Authority m = new Authority();
					m.setDigitalId(value(e, "id"));
					m.setName(value(e, "name"));
					((Authority) item).getMembers().add(m);
				}
			} else {
				List<Authority> list = new ArrayList<Authority>();
				NodeList nl = doc.getElementsByTagName("authority");
				for (int i = 0; i < nl.getLength(); i++) {
					Element e = (Element) nl.item(i);
					Authority a = new Authority();
					a.setAuthId(value(e, "authorityId"));
					a.setName(value(e, "authorityName"));
					String type = value(e, "authorityType");
					a.setTypeId(type == null || type.trim().length() == 0 ? null : Integer.valueOf(type.trim()));
					a.setDigitalId(value(e, "digitalId"));
					list.add(a);
				}
				if (item instanceof ItemAcl)
					((ItemAcl) item).setAuthorities(list);
				else if (item instanceof ItemTypeAcl)
					((ItemTypeAcl) item).setAuthorities(list);
			}
		} catch (Exception ex) {
			throw new RuntimeException("反序列化出错", ex);
		}
		return item;
	}

	public String transform(Item item) {
		if (item instanceof Authority)
			return ((Authority) item).getName();
		return serializer.transform(item);
	}

	/**
	 * 属性或同名子元素的值
	 */
	private static String value(Element e, String name) {
		if (e.hasAttribute(name))
			return e.getAttribute(name);
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName()))
				return n.getTextContent();
		}
		return null;
	}

	private static String escape(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
