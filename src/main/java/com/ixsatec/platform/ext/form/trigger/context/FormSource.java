package com.ixsatec.platform.ext.form.trigger.context;

import com.ixsatec.platform.database.DatabaseModel;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.table.TableConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ddlutils.model.Table;
import org.w3c.dom.Node;

/**
 * 数据源表单：从源表单按过滤条件查出的记录，每列有别名（S1、S2 …），别名对应源表单字段。
 * 
 * <pre>
 * &lt;source formId="..." enable="true" execType="all|first"&gt;
 *     &lt;fields&gt;&lt;field name="month"/&gt;&lt;field name="amount" func="sum"/&gt;&lt;/fields&gt;   可选，缺省为全部字段；有汇总函数时按其余字段分组
 *     &lt;filter&gt;...&lt;/filter&gt;
 *     &lt;condition&gt;源.数量&amp;gt;0&lt;/condition&gt;   回写公式中逐条记录的条件（可选）
 * &lt;/source&gt;
 * </pre>
 */
public class FormSource {

	private static final String[] FUNCS = { "sum", "avg", "max", "min", "count" };

	private String selectSql;

	private String orderBy;

	private String formId;

	private Filter filter;

	private List<String> fieldAliases = new ArrayList<String>();

	private Map<String, String> aliasFields = new HashMap<String, String>();

	public Form getForm() {
		return Form.load(formId);
	}

	public void setForm(Form form) {
		this.formId = form.getId();
	}

	public String getFormId() {
		return formId;
	}

	public Filter getFilter() {
		return filter;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public void setSelectSql(String selectSql) {
		this.selectSql = selectSql;
	}

	public String getSelectSql() {
		return selectSql;
	}

	public List<String> getFieldAliases() {
		return fieldAliases;
	}

	/**
	 * 别名对应的源表单字段名
	 */
	public String getFieldName(String alias) {
		return aliasFields.get(alias);
	}

	/**
	 * 按别名取值的一行数据转为按字段名取值
	 */
	public Map<String, Object> byFieldName(Map<String, Object> byAlias) {
		Map<String, Object> data = new HashMap<String, Object>();
		if (byAlias == null) {
			return data;
		}
		for (Map.Entry<String, Object> e : byAlias.entrySet()) {
			String fn = aliasFields.get(e.getKey());
			if (fn == null) {
				fn = aliasFields.get(e.getKey().toUpperCase());
			}
			if (fn != null) {
				data.put(fn, e.getValue());
			}
		}
		return data;
	}

	public List<Object> getParameters(ExecutionContext ec) {
		return ec.getEval().getSourceFilterData();
	}

	public SelectObject getSelectSql(List<Object> params) {
		return filter.bind(selectSql, params);
	}

	/**
	 * 由 source 元素（或条件的 source 元素）构造数据源
	 */
	public static FormSource build(Form sform, Node sourceNode) {
		FormSource source = new FormSource();
		source.formId = sform.getId();
		source.filter = Filter.parse(XmlNodes.child(sourceNode, "filter"), sform);
		String tableName = sform.getTableName();
		Table table = null;
		try {
			table = DatabaseModel.getInstance().getTable(tableName);
		} catch (Exception ex) {
		}
		List<String[]> fields = new ArrayList<String[]>();
		Node fieldsNode = XmlNodes.child(sourceNode, "fields");
		if (fieldsNode != null && XmlNodes.children(fieldsNode, "field").size() > 0) {
			for (Node f : XmlNodes.children(fieldsNode, "field")) {
				String name = XmlNodes.attr(f, "name").trim();
				if (name.length() > 0) {
					fields.add(new String[] { name, XmlNodes.attr(f, "func").trim().toLowerCase() });
				}
			}
		} else {
			for (String fn : ValueConverter.fieldNames(sform)) {
				fields.add(new String[] { fn, "" });
			}
		}
		StringBuffer select = new StringBuffer();
		StringBuffer groupBy = new StringBuffer();
		boolean aggregate = false;
		for (String[] f : fields) {
			if (isFunc(f[1])) {
				aggregate = true;
			}
		}
		int i = 0;
		for (String[] f : fields) {
			String fn = f[0];
			String type = ValueConverter.fieldType(sform, fn);
			if ("embed".equals(type) || "comment".equals(type) || type.length() == 0) {
				continue;
			}
			FilterItem fi = new FilterItem();
			String col = Filter.columnExpression(sform, fn, fi);
			if (!fi.isReferenceField() && table != null && table.findColumn(TableConstants.isSystemField(fn) ? fn.toUpperCase() : sform.tableFieldName(fn), false) == null) {
				continue;
			}
			i++;
			String alias = "S" + i;
			if (select.length() > 0) {
				select.append(", ");
			}
			if (isFunc(f[1])) {
				select.append(f[1].toUpperCase()).append("(").append(col).append(")");
			} else {
				select.append(col);
				if (aggregate) {
					if (groupBy.length() > 0) {
						groupBy.append(", ");
					}
					groupBy.append(col);
				}
			}
			select.append(" AS ").append(alias);
			source.fieldAliases.add(alias);
			source.aliasFields.put(alias, fn);
		}
		if (select.length() == 0) {
			select.append(tableName).append(".ID AS S0");
		}
		StringBuffer sql = new StringBuffer("SELECT ").append(select).append(" FROM ").append(tableName);
		if (source.filter.getWhere().length() > 0) {
			sql.append(" WHERE ").append(source.filter.getWhere());
		}
		if (groupBy.length() > 0) {
			sql.append(" GROUP BY ").append(groupBy);
		}
		source.orderBy = source.filter.getOrderBy();
		if (source.orderBy.length() > 0) {
			sql.append(" ORDER BY ").append(source.orderBy);
		}
		source.selectSql = sql.toString();
		return source;
	}

	private static boolean isFunc(String func) {
		for (String f : FUNCS) {
			if (f.equals(func)) {
				return true;
			}
		}
		return false;
	}
}
