package com.ixsatec.platform.model.base;

import com.ixsatec.platform.model.base.uri.URIInstance;

/**
 * 企业级对象的持久化器
 */
public interface ItemPersister {

	/**
	 * 读取对象，找不到时返回的对象ID为null
	 */
	public Item load(Item item);

	public Item create(Item item);

	public Item update(Item item);

	public void delete(Item item);

	/**
	 * 只更新对象的一个属性
	 */
	public void partialUpdate(Item item, String propertyName);

	public void lock(Item item);

	public void unlock(Item item);

	/**
	 * 以item为模板批量更新满足条件的对象
	 */
	public void bulkUpdate(Item item, URIInstance inst);

	public void bulkDelete(URIInstance inst);
}
