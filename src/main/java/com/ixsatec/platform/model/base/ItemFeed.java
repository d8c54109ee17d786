package com.ixsatec.platform.model.base;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询结果：一页企业级对象及满足条件的总数
 */
public class ItemFeed {

	private List<Item> items = new ArrayList<Item>();
	private int totalCount;
	private String resultXml;

	public List<Item> getItems() {
		return items;
	}

	public void setItems(List<Item> items) {
		this.items = items;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	/**
	 * 预先生成的结果XML（如引用字段的下拉数据）
	 */
	public String getResultXml() {
		return resultXml;
	}

	public void setResultXml(String resultXml) {
		this.resultXml = resultXml;
	}
}
