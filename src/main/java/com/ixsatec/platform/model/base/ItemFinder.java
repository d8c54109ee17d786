package com.ixsatec.platform.model.base;

import com.ixsatec.platform.model.base.uri.URIInstance;

/**
 * 企业级对象的查询器
 */
public interface ItemFinder {

	/**
	 * 按URIInstance中的条件（start、limit、bq等）查询
	 */
	public ItemFeed find(URIInstance inst);

	/**
	 * 统计报表查询
	 */
	public ItemFeed report(URIInstance inst);

	/**
	 * 查询所用的SQL语句
	 */
	public String getQuerySql(URIInstance inst);
}
