package com.ixsatec.platform.ext.form.relation;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecordSerializer;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * 字段的关系信息：该字段引用的来源，以及引用、嵌入它的其他表单字段
 */
public class FieldRelationInfo {

	/**
	 * &lt;relationInfo formId="" fieldName=""&gt;&lt;source formId="" formLabel="" fieldName="" fieldLabel=""/&gt;
	 * &lt;relation type="reference|embed|dependOn" formId="" formLabel="" fieldName="" fieldLabel=""/&gt;...&lt;/relationInfo&gt;
	 */
	public String getInfoXml(String formId, String fieldName) {
		Form form = Form.load(formId);
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version='1.0' encoding='UTF-8'?>\n");
		sb.append("<relationInfo formId=\"" + esc(formId) + "\" fieldName=\"" + esc(fieldName) + "\">");
		if (form != null && form.getId() != null) {
			String fieldType = form.fieldType(fieldName);
			if ("reference".equals(fieldType) || "embed".equals(fieldType) || "manytomany".equals(fieldType)) {
				Form sform = Form.load(form.fieldAttr(fieldName, "sourceFormId"));
				String sfieldName = form.fieldAttr(fieldName, "sourceFieldName");
				sb.append("<source type=\"" + esc(fieldType) + "\" formId=\"" + esc(sform == null ? null : sform.getId()) + "\" formLabel=\""
						+ esc(sform == null ? null : sform.getLabel()) + "\" fieldName=\"" + esc(sfieldName) + "\" fieldLabel=\""
						+ esc(sform == null || sform.getId() == null || sfieldName == null || sfieldName.length() == 0 ? "" : sform.fieldLabel(sfieldName))
						+ "\"/>");
			}
			if ("reference".equals(fieldType)) {
				for (String rf : form.getReferenceFieldNames()) {
					if (!rf.equals(fieldName) && fieldName.equals(form.fieldAttr(rf, "dependOn"))) {
						relation(sb, "dependOn", form, rf);
					}
				}
			}
			for (Form f : FormRelationOperator.referencingForms(form)) {
				for (String[] used : usingFields(f, formId, fieldName)) {
					relation(sb, used[0], f, used[1]);
				}
			}
		}
		sb.append("</relationInfo>");
		return sb.toString();
	}

	private void relation(StringBuffer sb, String type, Form f, String fieldName) {
		sb.append("<relation type=\"" + type + "\" formId=\"" + esc(f.getId()) + "\" formLabel=\"" + esc(f.getLabel()) + "\" fieldName=\""
				+ esc(fieldName) + "\" fieldLabel=\"" + esc(f.fieldLabel(fieldName)) + "\"/>");
	}

	/**
	 * 表单f中使用了表单formId的字段fieldName的字段：{类型, 字段名}
	 */
	static List<String[]> usingFields(Form f, String formId, String fieldName) {
		List<String[]> list = new ArrayList<String[]>();
		for (String name : f.getFieldNames()) {
			if (!formId.equals(f.fieldAttr(name, "sourceFormId"))) {
				continue;
			}
			String type = f.fieldType(name);
			if ("reference".equals(type) && fieldName.equals(f.fieldAttr(name, "sourceFieldName"))) {
				list.add(new String[] { "reference", name });
			} else if ("embed".equals(type)) {
				NodeList nl = f.evaluateXpath("/entry/content/form/fields/field[@name=\"" + name + "\"]/embedFields/embedField[@sourceFieldName=\""
						+ fieldName + "\"]") == null ? null : f.evaluateXpath(
						"/entry/content/form/fields/field[@name=\"" + name + "\"]/embedFields/embedField[@sourceFieldName=\"" + fieldName + "\"]")
						.nodelist();
				if (nl != null && nl.getLength() > 0) {
					list.add(new String[] { "embed", name });
				}
			}
		}
		return list;
	}

	private static String esc(String s) {
		return VirtualRecordSerializer.escape(s);
	}
}
