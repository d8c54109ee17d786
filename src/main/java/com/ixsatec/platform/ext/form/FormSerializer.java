package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemSerializer;
import com.ixsatec.platform.model.exception.ValidationException;
import com.ixsatec.platform.util.XmlSerializer;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * 表单定义与其XML表示之间的转换：
 * &lt;entry&gt;&lt;id/&gt;&lt;title/&gt;&lt;label/&gt;&lt;tableId/&gt;...&lt;content&gt;&lt;form ...&gt;...&lt;/form&gt;&lt;/content&gt;&lt;/entry&gt;
 * 表单的各属性直接放在entry下，content即表单的定义（Form.getContent()）。
 */
public class FormSerializer implements ItemSerializer {

	public String serialize(Item item) {
		Form form = (Form) item;
		StringBuilder sb = new StringBuilder("<entry>");
		append(sb, "id", form.getId());
		append(sb, "title", form.getLabel());
		append(sb, "name", form.getName());
		append(sb, "label", form.getLabel());
		append(sb, "desc", form.getDesc());
		append(sb, "tableId", form.getTableId());
		append(sb, "version", form.getVersion());
		append(sb, "spaceId", form.getSpaceId());
		append(sb, "aclLevel", form.getAclLevel());
		append(sb, "publick", form.getPublick());
		append(sb, "classId", form.getClassId());
		append(sb, "productId", form.getProductId());
		append(sb, "lock", form.getLock());
		append(sb, "created", form.getCreated());
		append(sb, "updated", form.getUpdated());
		append(sb, "creatorname", form.getCreatorname());
		append(sb, "creatornum", form.getCreatornum());
		append(sb, "updatorname", form.getUpdatorname());
		append(sb, "updatornum", form.getUpdatornum());
		String content = null;
		try {
			Node node = form.selectSingleNode("/entry/content");
			if (node != null) {
				content = XmlSerializer.serialize(node, true);
			}
		} catch (Exception ex) {
		}
		if (content == null) {
			content = form.getContent();
		}
		sb.append(content == null ? "<content/>" : content);
		return sb.append("</entry>").toString();
	}

	public Item deserialize(String xml) {
		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setNamespaceAware(false);
			doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
		} catch (Exception ex) {
			throw new ValidationException("表单定义不是有效的XML：" + ex.getMessage());
		}
		Element root = doc.getDocumentElement();
		Form form = new Form();
		// 先设定义，再设其他属性（设置标识时会修改定义）
		String content = null;
		Element contentNode = null;
		if ("content".equals(root.getNodeName())) {
			contentNode = root;
		} else if ("form".equals(root.getNodeName())) {
			content = "<content>" + XmlSerializer.serialize(root, true) + "</content>";
		} else {
			contentNode = child(root, "content");
		}
		if (contentNode != null) {
			content = XmlSerializer.serialize(contentNode, true);
		}
		if (content == null) {
			throw new ValidationException("表单定义缺少content节点");
		}
		form.setContent(content);

		String id = text(root, "id");
		form.setId(id == null || id.trim().length() == 0 ? null : id.trim());
		form.setName(text(root, "name"));
		form.setTableId(blankToNull(text(root, "tableId")));
		form.setClassId(blankToNull(text(root, "classId")));
		String productId = text(root, "productId");
		if (productId != null && productId.trim().length() > 0) {
			form.setProductId(productId.trim());
		}
		form.setAclLevel(toInteger(text(root, "aclLevel"), 0));
		String publick = text(root, "publick");
		if (publick == null) {
			publick = text(root, "public");
		}
		form.setPublick(toInteger(publick, 0));
		form.setLock(toInteger(text(root, "lock"), 0));
		form.setCreated(toDate(text(root, "created")));
		form.setUpdated(toDate(text(root, "updated")));
		form.setCreatorname(text(root, "creatorname"));
		form.setCreatornum(text(root, "creatornum"));
		form.setUpdatorname(text(root, "updatorname"));
		form.setUpdatornum(text(root, "updatornum"));

		// 标识、描述、版本、空间：entry下没有时取定义中的值
		String label = text(root, "label");
		if (label == null || label.trim().length() == 0) {
			label = text(root, "title");
		}
		if (label == null || label.trim().length() == 0) {
			label = form.evaluateXpath("/entry/content/form/@label").str();
		}
		if (label != null && label.trim().length() > 0) {
			form.setLabel(label.trim());
		}
		String desc = text(root, "desc");
		if (desc == null) {
			Node node = form.selectSingleNode("/entry/content/form/desc");
			desc = node == null ? null : node.getTextContent();
		}
		form.setDesc(desc);
		Integer version = toInteger(text(root, "version"), null);
		if (version == null) {
			version = toInteger(form.evaluateXpath("/entry/content/form/@version").str(), null);
		}
		form.setVersion(version);
		String spaceId = text(root, "spaceId");
		if (spaceId == null || spaceId.trim().length() == 0) {
			spaceId = form.evaluateXpath("/entry/content/form/@spaceId").str();
		}
		form.setSpaceId(blankToNull(spaceId));
		return form;
	}

	public String transform(Item item) {
		Form form = (Form) item;
		return form.getLabel() == null ? form.getId() : form.getLabel();
	}

	private static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName())) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String text(Element parent, String name) {
		Element e = child(parent, name);
		return e == null ? null : e.getTextContent();
	}

	private static String blankToNull(String s) {
		return s == null || s.trim().length() == 0 ? null : s.trim();
	}

	private static Integer toInteger(String s, Integer def) {
		try {
			return s == null || s.trim().length() == 0 ? def : Integer.valueOf(s.trim());
		} catch (Exception ex) {
			return def;
		}
	}

	private static Date toDate(String s) {
		try {
			return s == null || s.trim().length() == 0 ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s.trim());
		} catch (Exception ex) {
			return null;
		}
	}

	private static void append(StringBuilder sb, String name, Object value) {
		sb.append("<").append(name).append(">");
		if (value != null) {
			String s = value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) : value.toString();
			sb.append(s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		}
		sb.append("</").append(name).append(">");
	}
}
