package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.ext.form.filter.FilterSqlBuilder;
import com.ixsatec.platform.ext.form.filter.ReferenceFilterSqlBuilder;
import com.ixsatec.platform.ext.form.filter.TempRecord;
import com.ixsatec.platform.ext.form.filter.app.AppFilterFormulaEval;
import com.ixsatec.platform.ext.form.filter.app.AppFilterFormulaEvalPoolFactory;
import com.ixsatec.platform.ext.preference.cf.CustomAdvFilterSqlBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * 在记录查询条件上追加过滤：表单的数据筛选、应用中使用的表单过滤器、用户的自定义过滤器
 * 过滤条件写在表单自己的数据表上，这里以“数据表.ID IN (SELECT ID FROM 数据表 WHERE 条件)”加到where中，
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

	/**
	 * 追加引用字段的筛选：当前记录（临时记录tempRecordId）所在表单的引用字段referenceFieldName
	 * 对被引用表单sourceForm的记录的筛选
	 */
	static String buildReferenceFilter(Form sourceForm, String where, List<Object> params, String referenceFieldName,
			String tempRecordId) {
		Record current = tempRecordId == null ? null : TempRecord.get(tempRecordId);
		if (current == null || referenceFieldName == null) {
			return where == null ? "" : where;
		}
		ReferenceFilterSqlBuilder builder = current.getForm().getReferenceFilterSqlBuilder();
		if (!builder.isEnable(referenceFieldName)) {
			return where == null ? "" : where;
		}
		List<Object> conditionParams = new ArrayList<Object>();
		String condition = builder.build(referenceFieldName, current, conditionParams);
		return append(sourceForm, where, params, condition, conditionParams);
	}

	/**
	 * 过滤条件放在原条件之前：调用者先加过滤条件的参数，再加原条件（QueryRecordSqlBuilder的where）的参数，
	 * 多个过滤条件按调用的先后排列，即“WHERE 过滤1 AND 过滤2 AND (原条件)”
	 */
	private static String append(Form form, String where, List<Object> params, String condition, List<Object> conditionParams) {
		if (condition == null || condition.trim().length() == 0) {
			return where == null ? "" : where;
		}
		String table = form.getTableName();
		String prefix = table + ".ID IN (SELECT ID FROM " + table + " WHERE ";
		String sql = prefix + condition + ")";
		params.addAll(conditionParams);
		String w = where == null ? "" : where.trim();
		if (w.length() == 0) {
			return " WHERE " + sql;
		}
		String rest = w.length() >= 5 && w.substring(0, 5).equalsIgnoreCase("WHERE") ? w.substring(5).trim() : w;
		// 跳过前面已经加上的过滤条件
		int pos = 0;
		while (rest.startsWith(prefix, pos)) {
			int close = closing(rest, pos + table.length() + ".ID IN ".length());
			if (close < 0) {
				break;
			}
			pos = close + 1;
			if (rest.startsWith(" AND ", pos)) {
				pos += 5;
			} else {
				break;
			}
		}
		String filters = rest.substring(0, pos).trim();
		if (filters.endsWith(" AND")) {
			filters = filters.substring(0, filters.length() - 4);
		}
		String original = rest.substring(pos).trim();
		StringBuilder sb = new StringBuilder(" WHERE ");
		if (filters.length() > 0) {
			sb.append(filters).append(" AND ");
		}
		sb.append(sql);
		if (original.length() > 0) {
			sb.append(" AND (").append(original).append(")");
		}
		return sb.toString();
	}

	/**
	 * 与open位置的左括号配对的右括号位置（跳过引号中的内容），没有时返回-1
	 */
	private static int closing(String s, int open) {
		int depth = 0;
		boolean quoted = false;
		for (int i = open; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	private static boolean isBlank(String id) {
		return id == null || id.trim().length() == 0 || "null".equals(id) || "undefined".equals(id);
	}
}
