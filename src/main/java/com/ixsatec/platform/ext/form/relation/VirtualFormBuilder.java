package com.ixsatec.platform.ext.form.relation;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecordOperator;

import java.util.ArrayList;
import java.util.List;

/**
 * 由主表单组装虚拟表单：主表单 + 嵌入的表单 + 引用的表单 + 多对多的表单
 */
public class VirtualFormBuilder {

	public VirtualForm build(Form mainForm) {
		VirtualForm vform = new VirtualForm();
		vform.setMainForm(mainForm);
		List<String> embedded = new ArrayList<String>();
		List<String> referenced = new ArrayList<String>();
		for (String fieldName : mainForm.getFieldNames()) {
			String fieldType = mainForm.fieldType(fieldName);
			String sformId = mainForm.fieldAttr(fieldName, "sourceFormId");
			if (sformId == null || sformId.trim().length() == 0 || sformId.equals(mainForm.getId())) {
				continue;
			}
			if ("embed".equals(fieldType) && !embedded.contains(sformId)) {
				embedded.add(sformId);
				add(vform.getEmbeddedForms(), sformId);
			} else if ("reference".equals(fieldType) && !referenced.contains(sformId)) {
				referenced.add(sformId);
				add(vform.getReferencedForms(), sformId);
			}
		}
		for (String sformId : VirtualRecordOperator.manyToManyFormIds(mainForm)) {
			if (!sformId.equals(mainForm.getId())) {
				add(vform.getManyToManyForms(), sformId);
			}
		}
		return vform;
	}

	private void add(List<Form> list, String formId) {
		Form form = Form.load(formId);
		if (form != null && form.getId() != null && !list.contains(form)) {
			list.add(form);
		}
	}
}
