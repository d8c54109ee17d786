package com.ixsatec.platform.ext.form.relation;

import com.ixsatec.platform.ext.form.Form;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 引用或嵌入了某表单（或与之多对多）的其他表单
 */
public class RelatedForms {

	/**
	 * @return 表单ID -> 表单名称
	 */
	public Map<String, String> getRelatedFormLabels(Form form) {
		Map<String, String> labels = new LinkedHashMap<String, String>();
		for (Form f : FormRelationOperator.referencingForms(form)) {
			labels.put(f.getId(), f.getLabel());
		}
		return labels;
	}
}
