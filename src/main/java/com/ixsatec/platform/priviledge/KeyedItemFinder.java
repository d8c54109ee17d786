package com.ixsatec.platform.priviledge;

import com.ixsatec.platform.model.base.DefaultItemFinder;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;

/**
 * 没有id字段的表（权限点、权限组、权限映射等）的查询器：
 * 查询结果的id由键属性的值组成（以_连接）。
 */
public class KeyedItemFinder extends DefaultItemFinder {

	private KeyedItemPersister persister;

	public KeyedItemFinder(Class<? extends Item> itemClass, String tableName, String... keyProperties) {
		super(itemClass, tableName);
		this.persister = new KeyedItemPersister(itemClass, tableName, keyProperties);
	}

	@Override
	public ItemFeed find(URIInstance inst) {
		ItemFeed feed = super.find(inst);
		for (Item item : feed.getItems()) {
			item.setId(persister.identity(item));
		}
		return feed;
	}
}
