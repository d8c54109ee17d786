package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.ext.form.pool.FormTracker;
import com.ixsatec.platform.ext.form.trigger.context.NullType;
import com.ixsatec.platform.ext.form.trigger.context.SelectObject;
import com.ixsatec.platform.ext.preference.cf.CustomAdvFilterSqlBuilder;

import java.util.List;

/**
 * 在记录查询条件上追加过滤：表单过滤器（数据过滤）、应用的表单过滤器、用户的自定义过滤器
 * 过滤器的条件各自生成“SELECT ID FROM 数据表 WHERE ...”，这里以“数据表.ID IN (...)”加到where上，
 * 参数依次加入params（空值参数转为groovy的InParameter，以便按类型设置NULL）。
 */
public class FilterWhereBuilder {

	/**
	 * 追加表单过滤器
	 * @param where 原查询条件（以" WHERE "开头，或为空串）
	 */
	public static String build(Form form, String where, List<Object> params) {
		if (!form.isEnableFilter()) {
			return where == null ? "" : where;
		}
		SelectObject so = FormTracker.getFilterSelectObject(form.getId());
		if (so == null) {
			so = form.getFilterSqlBuilder().getSelectSql();
			FormTracker.setFilterSelectObject(form.getId(), so);
		}
		return append(form, where, params, so);
	}

	/**
	 * 追加应用中使用的表单过滤器
	 */
	public static String buildAppFormFilter(Form form, String where, List<Object> params, String appFormFilterId) {
		if (appFormFilterId == null || appFormFilterId.trim().length() == 0 || "null".equals(appFormFilterId)
				|| "undefined".equals(appFormFilterId) || !form.isAppFilterExist(appFormFilterId)) {
			return where == null ? "" : where;
		}
		SelectObject so = form.getFilterSqlBuilder().getSelectSql(appFormFilterId);
		return append(form, where, params, so);
	}

	/**
	 * 追加用户的自定义过滤器，其排序放入customOrderBy（" ORDER BY ..."）
	 */
	public static String buildCustomFilter(Form form, String where, List<Object> params, String customFilterId,
			StringBuffer customOrderBy, Object extra) {
		if (customFilterId == null || customFilterId.trim().length() == 0 || "null".equals(customFilterId)
				|| "undefined".equals(customFilterId)) {
			return where == null ? "" : where;
		}
		SelectObject so = new CustomAdvFilterSqlBuilder(customFilterId).getSelectSql(form);
		if (customOrderBy != null && so.getOrderby() != null && so.getOrderby().trim().length() > 0) {
			String orderBy = so.getOrderby().trim();
			customOrderBy.append(orderBy.toUpperCase().startsWith("ORDER BY") ? " " + orderBy : " ORDER BY " + orderBy);
		}
		return append(form, where, params, so);
	}

	private static String append(Form form, String where, List<Object> params, SelectObject so) {
		String w = where == null ? "" : where;
		if (so == null || so.getSql() == null || so.getSql().trim().length() == 0) {
			return w;
		}
		String condition = form.getTableName() + ".ID IN (" + so.getSql() + ")";
		if (w.trim().length() == 0) {
			w = " WHERE " + condition;
		} else {
			w = w + " AND " + condition;
		}
		if (so.getParams() != null) {
			params.addAll(NullType.processParams(so.getParams(), true));
		}
		return w;
	}
}
