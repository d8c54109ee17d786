package com.ixsatec.platform.ext.form.relation.record;

import java.io.Serializable;

/**
 * 记录查询条件（bq中的一个过滤条件）
 * 形如 [!]fieldName(filterType):fieldValue，多个条件之间以 &amp;&amp; 或 || 连接
 */
public class RecordFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fieldName;

	private String filterType;

	private String fieldValue;

	private boolean not = false;

	// 与前一个条件的连接符（&&或||），第一个条件为null
	private String concat;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}

	public boolean isNot() {
		return not;
	}

	public void setNot(boolean not) {
		this.not = not;
	}

	public String getConcat() {
		return concat;
	}

	public void setConcat(String concat) {
		this.concat = concat;
	}

	/**
	 * 是否为“或”连接
	 */
	public boolean isOr() {
		return "||".equals(concat);
	}

	/**
	 * 是否为排序条件
	 */
	public boolean isOrderby() {
		return "orderby".equalsIgnoreCase(filterType);
	}

	public String toString() {
		return (concat == null ? "" : concat) + (not ? "!" : "") + fieldName + "(" + filterType + "):" + fieldValue;
	}
}
