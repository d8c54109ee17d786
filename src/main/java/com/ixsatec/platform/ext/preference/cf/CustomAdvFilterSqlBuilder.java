package com.ixsatec.platform.ext.preference.cf;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.filter.FilterFormulaEval;
import com.ixsatec.platform.ext.preference.CustomFilter;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.util.List;

import org.w3c.dom.Node;

/**
 * 由自定义查询生成 SQL 条件和排序
 * 内容的 filter 节点有 adv="true" 属性时为高级查询：条件的值都是公式，排序以查询中的 ASC/DESC 条件为准
 */
public class CustomAdvFilterSqlBuilder {

	private CustomFilter customFilter;

	private Node filterNode;

	public CustomAdvFilterSqlBuilder(String customFilterId) {
		try {
			CustomFilter cf = new CustomFilter();
			cf.setId(customFilterId);
			customFilter = (CustomFilter) cf.getContext().load(cf);
			filterNode = FilterFormulaEval.parseFilterNode(customFilter.getContent());
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
		}
	}

	public CustomFilter getCustomFilter() {
		return customFilter;
	}

	/**
	 * 是否为高级查询
	 */
	public boolean isAdv() {
		if (filterNode == null || filterNode.getAttributes() == null) {
			return false;
		}
		Node adv = filterNode.getAttributes().getNamedItem("adv");
		return adv != null && "true".equals(adv.getNodeValue());
	}

	/**
	 * 生成 SQL 条件，参数加入 params；没有条件时返回空串
	 */
	@SuppressWarnings("unchecked")
	public String build(List<Object> params) {
		if (customFilter == null || filterNode == null) {
			return "";
		}
		Form form = Form.load(customFilter.getFormId());
		FilterFormulaEval fe = isAdv() ? new CustomAdvFilterFormulaEval(form) : new FilterFormulaEval(form);
		fe.initFilterFormula(filterNode);
		List<Object> values = (List<Object>) fe.getFilterData();
		if (!isAdv()) {
			// 普通查询：以“=”开头的值才是公式，其他值按原样比较
			List<FilterFormulaEval.Condition> conditions = fe.getConditions();
			for (int i = 0; i < conditions.size() && i < values.size(); i++) {
				String text = conditions.get(i).getFormula() == null ? "" : conditions.get(i).getFormula().trim();
				if (conditions.get(i).hasValue() && text.length() > 0 && !text.startsWith("=")) {
					values.set(i, text);
				}
			}
		}
		return fe.buildWhere(form, values, params);
	}

	/**
	 * 查询中的排序（ORDER BY 子句内容），没有时返回空串
	 */
	public String getOrderBy() {
		if (customFilter == null || filterNode == null) {
			return "";
		}
		Form form = Form.load(customFilter.getFormId());
		return FilterFormulaEval.buildOrderBy(form, FilterFormulaEval.parseConditions(filterNode));
	}
}
