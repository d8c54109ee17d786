package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.ext.form.filter.FilterSqlBuilder;
import com.ixsatec.platform.ext.form.filter.app.AppFilterFormulaEval;
import com.ixsatec.platform.ext.form.filter.app.AppFilterFormulaEvalPoolFactory;
import com.ixsatec.platform.ext.preference.cf.CustomAdvFilterSqlBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * 在记录查询条件上追加过滤：表单的数据筛选、应用中使用的表单过滤器、用户的自定义过滤器
 * 过滤条件写在表单自己的数据表上，这里以“数据表.ID IN (SELECT ID FROM 数据表 WHERE 条件)”加到where后面，
 * 以免与查询中关联的其他表的字段混淆；条件的参数依次加入params。
 */
public class FilterWhereBuilder {

	/**
	 * 追加表单的数据筛选（表单过滤器）
	 * @param where 原查询条件（以" WHERE "开头，或为空串）
	 */
	public static String build(Form form, String where, List<Object> params) {
		FilterSqlBuilder fsb = form.getFilterSqlBuilder();
		if (!fsb.isEnable()) {
			return where == null ? "" : where;
		}
		List<Object> conditionParams = new ArrayList<Object>();
		String condition = fsb.build(conditionParams);
		return append(form, where, params, condition, conditionParams);
	}

	/**
	 * 追加应用中使用的表单过滤器（/entry/content/form/appfilters/filter[@id]）
	 */
	public static String buildAppFormFilter(Form form, String where, List<Object> params, String appFormFilterId) {
		if (isBlank(appFormFilterId) || !form.isAppFilterExist(appFormFilterId)) {
			return where == null ? "" : where;
		}
		List<Object> conditionParams = new ArrayList<Object>();
		String condition;
		AppFilterFormulaEval fe = AppFilterFormulaEvalPoolFactory.borrowFormulaEval(form.getId());
		try {
			condition = fe.buildWhere(appFormFilterId, conditionParams);
		} finally {
			AppFilterFormulaEvalPoolFactory.returnFormulaEval(form.getId(), fe);
		}
		return append(form, where, params, condition, conditionParams);
	}

	/**
	 * 追加用户的自定义过滤器，其中的排序以" ORDER BY ..."放入customOrderBy
	 */
	public static String buildCustomFilter(Form form, String where, List<Object> params, String customFilterId,
			StringBuffer customOrderBy, Object extra) {
		if (isBlank(customFilterId)) {
			return where == null ? "" : where;
		}
		CustomAdvFilterSqlBuilder builder = new CustomAdvFilterSqlBuilder(customFilterId);
		if (builder.getCustomFilter() == null || builder.getCustomFilter().getId() == null) {
			return where == null ? "" : where;
		}
		List<Object> conditionParams = new ArrayList<Object>();
		String condition = builder.build(conditionParams);
		String orderBy = builder.getOrderBy();
		if (customOrderBy != null && orderBy != null && orderBy.trim().length() > 0) {
			customOrderBy.append(" ORDER BY ").append(orderBy.trim());
		}
		return append(form, where, params, condition, conditionParams);
	}

	private static String append(Form form, String where, List<Object> params, String condition, List<Object> conditionParams) {
		String w = where == null ? "" : where;
		if (condition == null || condition.trim().length() == 0) {
			return w;
		}
		String table = form.getTableName();
		String sql = table + ".ID IN (SELECT ID FROM " + table + " WHERE " + condition + ")";
		if (w.trim().length() == 0) {
			w = " WHERE " + sql;
		} else {
			w = w + " AND " + sql;
		}
		params.addAll(conditionParams);
		return w;
	}

	private static boolean isBlank(String id) {
		return id == null || id.trim().length() == 0 || "null".equals(id) || "undefined".equals(id);
	}
}
