package com.ixsatec.platform.ext.form.relation.manytomany;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.model.exception.ItemException;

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
 * 多对多关系的XML：两条记录，每条给出表单ID和记录ID，例如
 * &lt;relation&gt;&lt;record formId="..." id="..."/&gt;&lt;record formId="..." id="..."/&gt;&lt;/relation&gt;
 * （formId、id也可以是子元素）
 */
public class M2MSerializer {

	public List<Record> deserialize(String xml) {
		List<Record> records = new ArrayList<Record>();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
			NodeList nl = doc.getElementsByTagName("*");
			for (int i = 0; i < nl.getLength() && records.size() < 2; i++) {
				Element e = (Element) nl.item(i);
				String formId = value(e, "formId");
				String id = value(e, "id");
				if (formId == null || id == null) {
					continue;
				}
				Form form = Form.load(formId);
				if (form == null || form.getId() == null) {
					throw new ItemException("表单不存在：" + formId);
				}
				Record r = new Record(form);
				r.setId(id);
				records.add(r);
			}
		} catch (ItemException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ItemException("多对多关系格式错误", ex);
		}
		if (records.size() < 2) {
			throw new ItemException("多对多关系需要两条记录");
		}
		return records;
	}

	private static String value(Element e, String name) {
		if (e.hasAttribute(name) && e.getAttribute(name).trim().length() > 0) {
			return e.getAttribute(name).trim();
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName())) {
				NodeList children = n.getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					if (children.item(i) instanceof Element) {
						return null;
					}
				}
				String text = n.getTextContent().trim();
				return text.length() == 0 ? null : text;
			}
		}
		return null;
	}
}
