package com.ixsatec.platform.ext.form.trigger.process.group;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.trigger.context.Filter;
import com.ixsatec.platform.ext.form.trigger.context.FilterFormulas;
import com.ixsatec.platform.ext.form.trigger.context.FormulaBook;
import com.ixsatec.platform.ext.form.trigger.context.SelectObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 手动、定时回写公式组的上下文记录查询：
 * /entry/content/form/triggers/groups//group[@id]/contextRecords/recordSet/filter，
 * 过滤项的取值公式在当前用户下计算（不引用记录）
 */
public class ContextRecordsFilterSqlBuilder {

	private String selectSql;

	private Filter filter;

	private FilterFormulas formulas;

	private Map<String, EvalError> errors = new HashMap<String, EvalError>();

	public ContextRecordsFilterSqlBuilder(Form form, String groupId) {
		filter = Filter.parse(form.selectSingleNode("/entry/content/form/triggers/groups//group[@id=\"" + groupId + "\"]/contextRecords/recordSet/filter"), form);
		String tableName = form.getTableName();
		StringBuffer sql = new StringBuffer("SELECT " + tableName + ".ID FROM " + tableName);
		if (filter.getWhere().length() > 0) {
			sql.append(" WHERE ").append(filter.getWhere());
		}
		sql.append(" ORDER BY ").append(filter.getOrderBy().length() > 0 ? filter.getOrderBy() : tableName + ".ID");
		selectSql = sql.toString();
		FormulaBook book = new FormulaBook(FormulaBook.sheetName(form.getTableId(), groupId));
		formulas = new FilterFormulas(book, filter, form);
	}

	public SelectObject getSelectSql() {
		List<Object> values = formulas.evaluate(errors);
		return filter.bind(selectSql, values);
	}

	public Map<String, EvalError> getFilterEvalErrors() {
		return errors;
	}
}
