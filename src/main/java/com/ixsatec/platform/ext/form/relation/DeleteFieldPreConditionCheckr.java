package com.ixsatec.platform.ext.form.relation;

import com.ixsatec.platform.ext.form.Form;

import org.w3c.dom.Node;

/**
 * 删除字段的前提检查：字段被其他表单的引用字段、嵌入字段或本表单的其他引用字段使用时不能删除
 */
public class DeleteFieldPreConditionCheckr {

	/**
	 * @return 使用该字段的表单名称，可以删除时返回null
	 */
	public String check(String formId, String fieldName) {
		Form form = Form.load(formId);
		if (form == null || form.getId() == null) {
			return null;
		}
		// 本表单中依附于该字段的引用字段
		if ("reference".equals(form.fieldType(fieldName))) {
			for (String rf : form.getReferenceFieldNames()) {
				if (!rf.equals(fieldName) && fieldName.equals(form.fieldAttr(rf, "dependOn"))) {
					return label(form);
				}
			}
		}
		// 其他表单中引用或嵌入该字段的字段
		for (Form f : FormRelationOperator.referencingForms(form)) {
			if (FieldRelationInfo.usingFields(f, formId, fieldName).size() > 0) {
				return label(f);
			}
		}
		return null;
	}

	private static String label(Form form) {
		String label = form.getLabel();
		if (label == null || label.trim().length() == 0) {
			Node node = form.selectSingleNode("/entry/content/form/@label");
			label = node == null ? null : node.getNodeValue();
		}
		return label == null || label.trim().length() == 0 ? form.getId() : label;
	}
}
