package com.ixsatec.platform.ext.form.relation.exchange;

import com.ixsatec.platform.ext.form.Form;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 导出用的表单视图：表单定义的副本，其中引用字段展开为被引用字段的类型和定义
 * （下拉选项、树编码、小数位数等），使导出的数据和表单定义可以独立使用。
 */
public class FormViewFactory {

	public FormView create(Form form) {
		FormView fv = new FormView();
		Document doc = (Document) form.getDocument().cloneNode(true);
		flatten(form, doc);
		fv.setDocument(doc);
		fv.setId(form.getId());
		fv.setClassId(form.getClassId());
		fv.setTableId(form.getTableId());
		fv.setName(form.getName());
		fv.setCreated(form.getCreated());
		fv.setUpdated(form.getUpdated());
		fv.setCreatorname(form.getCreatorname());
		fv.setCreatornum(form.getCreatornum());
		fv.setUpdatorname(form.getUpdatorname());
		fv.setUpdatornum(form.getUpdatornum());
		fv.setXmlSchema(form.getXmlSchema());
		fv.setPublick(form.getPublick());
		fv.setAclLevel(form.getAclLevel());
		fv.setSpaceId(form.getSpaceId());
		fv.setLock(form.getLock());
		fv.setProductId(form.getProductId());
		fv.setType(form.getType());
		fv.setReadonly(form.getReadonly());
		fv.setOriginalFormId(form.getOriginalFormId() == null ? form.getId() : form.getOriginalFormId());
		fv.setVersion(form.getVersion());
		fv.setDesc(form.getDesc());
		fv.setLabel(form.getLabel());
		return fv;
	}

	private void flatten(Form form, Document doc) {
		NodeList fields = doc.getElementsByTagName("field");
		List<Element> refs = new ArrayList<Element>();
		for (int i = 0; i < fields.getLength(); i++) {
			Element field = (Element) fields.item(i);
			if ("reference".equals(field.getAttribute("type"))) {
				refs.add(field);
			}
		}
		for (Element field : refs) {
			Element source = sourceField(form, field.getAttribute("name"), 0);
			field.removeAttribute("sourceFormId");
			field.removeAttribute("sourceFieldName");
			field.removeAttribute("dependOn");
			if (source == null) {
				String type = field.getAttribute("sourceFieldType");
				field.setAttribute("type", type == null || type.length() == 0 || "reference".equals(type) ? "text" : type);
				field.removeAttribute("sourceFieldType");
				continue;
			}
			field.removeAttribute("sourceFieldType");
			// 被引用字段的定义（名称、标签、显示属性保留本字段的）
			NamedNodeMap attrs = source.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Node attr = attrs.item(i);
				String name = attr.getNodeName();
				if ("name".equals(name) || "label".equals(name) || "columnName".equals(name) || "inlist".equals(name) || "inshow".equals(name)
						|| "unique".equals(name) || "required".equals(name) || "enableFormula".equals(name)) {
					continue;
				}
				field.setAttribute(name, attr.getNodeValue());
			}
			if (field.getAttribute("type").length() == 0 || "reference".equals(field.getAttribute("type"))) {
				field.setAttribute("type", "text");
			}
			for (Node child = source.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (!(child instanceof Element)) {
					continue;
				}
				NodeList existing = field.getElementsByTagName(child.getNodeName());
				for (int i = existing.getLength() - 1; i >= 0; i--) {
					Node n = existing.item(i);
					if (n.getParentNode() == field) {
						field.removeChild(n);
					}
				}
				field.appendChild(doc.importNode(child, true));
			}
		}
		// 引用关系不再存在
		NodeList relations = doc.getElementsByTagName("relation");
		List<Node> remove = new ArrayList<Node>();
		for (int i = 0; i < relations.getLength(); i++) {
			Element r = (Element) relations.item(i);
			if ("manytoone".equals(r.getAttribute("type"))) {
				remove.add(r);
			}
		}
		for (Node n : remove) {
			n.getParentNode().removeChild(n);
		}
	}

	/**
	 * 引用字段最终指向的（非引用）字段定义
	 */
	private Element sourceField(Form form, String fieldName, int depth) {
		if (depth > 5) {
			return null;
		}
		Form sform = Form.load(form.fieldAttr(fieldName, "sourceFormId"));
		if (sform == null || sform.getId() == null) {
			return null;
		}
		String sfieldName = form.fieldAttr(fieldName, "sourceFieldName");
		if ("reference".equals(sform.fieldType(sfieldName))) {
			return sourceField(sform, sfieldName, depth + 1);
		}
		Node node = sform.selectSingleNode("/entry/content/form/fields/field[@name='" + sfieldName + "']");
		return node instanceof Element ? (Element) node : null;
	}
}
