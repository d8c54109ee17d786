package com.ixsatec.platform.user;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemSerializer;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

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
 * 登录账号的序列化器：
 * &lt;entry&gt;&lt;id/&gt;...&lt;content type="xml"&gt;&lt;user&gt;&lt;account/&gt;&lt;xname/&gt;&lt;email/&gt;&lt;mobile/&gt;&lt;desc/&gt;
 * &lt;lock/&gt;&lt;type/&gt;&lt;needChangeit/&gt;&lt;attributes&gt;...&lt;/attributes&gt;&lt;/user&gt;&lt;/content&gt;&lt;/entry&gt;
 * 输出不含密码；提交的&lt;password&gt;、&lt;oldPassword&gt;为明文。
 */
public class UserSerializer implements ItemSerializer {

	public String serialize(Item item) {
		User user = (User) item;
		StringBuilder sb = new StringBuilder("<entry>");
		append(sb, "id", user.getId());
		append(sb, "title", user.getName());
		append(sb, "created", user.getCreated());
		append(sb, "updated", user.getUpdated());
		append(sb, "creatorname", user.getCreatorname());
		append(sb, "creatornum", user.getCreatornum());
		append(sb, "updatorname", user.getUpdatorname());
		append(sb, "updatornum", user.getUpdatornum());
		sb.append("<content type=\"xml\"><user>");
		append(sb, "account", user.getAccount());
		append(sb, "xname", user.getName());
		append(sb, "email", user.getEmail());
		append(sb, "mobile", user.getMobile());
		append(sb, "desc", user.getDesc());
		append(sb, "lock", user.getLock());
		append(sb, "type", user.getType());
		append(sb, "needChangeit", user.getNeedChangeit());
		String attrs = user.getAttributes();
		if (attrs != null && attrs.trim().startsWith("<attributes"))
			sb.append(attrs.trim());
		else
			append(sb, "attributes", attrs);
		sb.append("</user></content></entry>");
		return sb.toString();
	}

	public Item deserialize(String xml) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			User user = new User();
			for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element))
					continue;
				if ("content".equals(n.getNodeName())) {
					for (Node u = n.getFirstChild(); u != null; u = u.getNextSibling()) {
						if (u instanceof Element) {
							for (Node p = u.getFirstChild(); p != null; p = p.getNextSibling()) {
								if (p instanceof Element)
									set(user, (Element) p);
							}
						}
					}
				} else {
					set(user, (Element) n);
				}
			}
			return user;
		} catch (Exception ex) {
			throw new RuntimeException("反序列化出错", ex);
		}
	}

	public String transform(Item item) {
		User user = (User) item;
		return user.getName() == null ? user.getAccount() : user.getName();
	}

	private void set(User user, Element e) throws Exception {
		String name = e.getNodeName();
		String text = e.getTextContent();
		String value = text == null || text.trim().length() == 0 ? null : text.trim();
		if ("id".equals(name))
			user.setId(value);
		else if ("account".equals(name))
			user.setAccount(value);
		else if ("xname".equals(name) || "name".equals(name))
			user.setName(text == null ? null : text.trim());
		else if ("email".equals(name))
			user.setEmail(text);
		else if ("mobile".equals(name))
			user.setMobile(text);
		else if ("desc".equals(name))
			user.setDesc(text);
		else if ("lock".equals(name))
			user.setLock(value == null ? null : Integer.valueOf(value));
		else if ("type".equals(name))
			user.setType(value == null ? null : Integer.valueOf(value));
		else if ("password".equals(name)) {
			user.setPassword(text);
			user.setPasswordNeedsHash(text != null && text.length() > 0);
		} else if ("oldPassword".equals(name))
			user.setOldPassword(text);
		else if ("asSpaceUser".equals(name))
			user.setAsSpaceUser(value);
		else if ("attributes".equals(name))
			user.setAttributes(hasElement(e) ? toXml(e) : value);
	}

	private static boolean hasElement(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element)
				return true;
		}
		return false;
	}

	static String toXml(Node node) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter sw = new StringWriter();
		t.transform(new DOMSource(node), new StreamResult(sw));
		return sw.toString();
	}

	private static void append(StringBuilder sb, String name, Object value) {
		sb.append("<").append(name).append(">");
		if (value instanceof Date)
			sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value));
		else if (value != null)
			sb.append(value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		sb.append("</").append(name).append(">");
	}
}
