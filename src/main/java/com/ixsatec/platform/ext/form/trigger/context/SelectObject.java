package com.ixsatec.platform.ext.form.trigger.context;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询语句及其参数（NullType 参数在绑定时跳过）
 */
public class SelectObject {

	private String sql;

	private List<Object> params = new ArrayList<Object>();

	private String select;

	private String orderby;

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public List<Object> getParams() {
		return params;
	}

	public void setParams(List<Object> params) {
		this.params = params;
	}

	public String getSelect() {
		return select;
	}

	public void setSelect(String select) {
		this.select = select;
	}

	public String getOrderby() {
		return orderby;
	}

	public void setOrderby(String orderby) {
		this.orderby = orderby;
	}
}
