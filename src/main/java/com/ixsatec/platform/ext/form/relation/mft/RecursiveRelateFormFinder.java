package com.ixsatec.platform.ext.form.relation.mft;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.relation.FormRelationOperator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 递归查找关联表单（引用、嵌入、多对多），用于导出表单模板：被依赖的表单排在前面
 */
public class RecursiveRelateFormFinder {

	public List<String> findRelateForms(List<String> formIds) {
		List<String> result = new ArrayList<String>();
		Set<String> visiting = new HashSet<String>();
		for (String formId : formIds) {
			if (formId == null || formId.trim().length() == 0) {
				continue;
			}
			visit(formId.trim(), result, visiting);
		}
		return result;
	}

	private void visit(String formId, List<String> result, Set<String> visiting) {
		if (result.contains(formId) || !visiting.add(formId)) {
			return;
		}
		Form form = Form.load(formId);
		if (form == null || form.getId() == null) {
			return;
		}
		for (String sformId : FormRelationOperator.sourceFormIds(form)) {
			visit(sformId, result, visiting);
		}
		if (!result.contains(formId)) {
			result.add(formId);
		}
	}

	/**
	 * 空间中的全部表单，被依赖的表单排在前面
	 */
	public List<String> findSpaceFormIds(String spaceId) {
		return findRelateForms(FormRelationOperator.spaceFormIds(spaceId));
	}
}
