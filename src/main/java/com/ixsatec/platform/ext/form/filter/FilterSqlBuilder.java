package com.ixsatec.platform.ext.form.filter;

import com.ixsatec.platform.ext.form.Form;

import java.util.List;

import org.w3c.dom.Node;

/**
 * 表单的数据筛选（/entry/content/form/filter，启用 @enableFilter 时）生成 SQL 条件
 */
public class FilterSqlBuilder {

	private String formId;

	private Form form;

	public FilterSqlBuilder(Form form) {
		this.form = form;
		this.formId = form.getId();
	}

	/**
	 * 是否启用了数据筛选且有筛选条件
	 */
	public boolean isEnable() {
		if (!form.isEnableFilter()) {
			return false;
		}
		Node filter = form.selectSingleNode("/entry/content/form/filter");
		if (filter == null) {
			return false;
		}
		Node enable = filter.getAttributes() == null ? null : filter.getAttributes().getNamedItem("enable");
		if (enable != null && "false".equals(enable.getNodeValue())) {
			return false;
		}
		return FilterFormulaEval.parseConditions(filter).size() > 0;
	}

	/**
	 * 生成 SQL 条件（如 "(COL_A = ? AND COL_B LIKE ?)"），参数加入 params；未启用时返回空串
	 */
	public String build(List<Object> params) {
		if (!isEnable()) {
			return "";
		}
		FilterFormulaEval fe = FilterFormulaEvalPoolFactory.borrowFormulaEval(formId);
		try {
			@SuppressWarnings("unchecked")
			List<Object> values = (List<Object>) fe.getFilterData();
			return fe.buildWhere(form, values, params);
		} finally {
			FilterFormulaEvalPoolFactory.returnFormulaEval(formId, fe);
		}
	}

	/**
	 * 筛选条件中的排序，没有时返回空串
	 */
	public String getOrderBy() {
		Node filter = form.selectSingleNode("/entry/content/form/filter");
		return FilterFormulaEval.buildOrderBy(form, FilterFormulaEval.parseConditions(filter));
	}
}
