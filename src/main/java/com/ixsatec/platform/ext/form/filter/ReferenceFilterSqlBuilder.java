package com.ixsatec.platform.ext.form.filter;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.formula.FormulaEval;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * 引用字段（参照下拉框、嵌入字段）的筛选：按当前记录的值生成被引用表单的 SQL 条件
 * 筛选定义在 /entry/content/form/fields/field[@name]/filter，条件的 fieldName 为被引用表单的字段，
 * 值公式中引用的是当前表单的字段。
 */
public class ReferenceFilterSqlBuilder {

	private Form form;

	public ReferenceFilterSqlBuilder(Form form) {
		this.form = form;
	}

	/**
	 * 该字段是否启用了筛选
	 */
	public boolean isEnable(String fieldName) {
		if (!"true".equals(form.isEnableReferenceFilter(fieldName))) {
			return false;
		}
		return FilterFormulaEval.parseConditions(filterNode(fieldName)).size() > 0;
	}

	private Node filterNode(String fieldName) {
		return form.selectSingleNode("/entry/content/form/fields/field[@name='" + fieldName + "']/filter");
	}

	/**
	 * 被引用表单
	 */
	public Form getSourceForm(String fieldName) {
		String sourceFormId = form.fieldAttr(fieldName, "sourceFormId");
		if (sourceFormId == null || sourceFormId.length() == 0) {
			sourceFormId = form.fieldAttr(fieldName, "formId");
		}
		return Form.load(sourceFormId);
	}

	/**
	 * 按当前记录生成被引用表单上的 SQL 条件，参数加入 params；未启用筛选时返回空串
	 */
	public String build(String fieldName, Record currentRecord, List<Object> params) {
		Map<String, Object> data = null;
		if (currentRecord != null) {
			try {
				data = FormulaEval.recordData(currentRecord);
			} catch (Exception ex) {
				data = currentRecord.getData() == null ? null : currentRecord.getData().getMap();
			}
		}
		return build(fieldName, data, params);
	}

	/**
	 * 按当前记录的数据（键为表字段名）生成 SQL 条件
	 */
	@SuppressWarnings("unchecked")
	public String build(String fieldName, Map<String, Object> data, List<Object> params) {
		if (!isEnable(fieldName)) {
			return "";
		}
		String key = form.getId() + "#" + fieldName;
		FilterFormulaEval fe = ReferenceFilterFormulaEvalPoolFactory.borrowFormulaEval(key);
		try {
			fe.setRecordData(data);
			List<Object> values = (List<Object>) fe.getFilterData();
			return fe.buildWhere(getSourceForm(fieldName), values, params);
		} finally {
			ReferenceFilterFormulaEvalPoolFactory.returnFormulaEval(key, fe);
		}
	}

	/**
	 * 用临时记录（TempRecord，键为 tempRecordId）生成条件
	 */
	public String build(String fieldName, String tempRecordId, List<Object> params) {
		Record r = tempRecordId == null ? null : TempRecord.get(tempRecordId);
		return build(fieldName, r, params);
	}
}
