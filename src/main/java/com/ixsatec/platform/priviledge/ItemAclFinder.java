package com.ixsatec.platform.priviledge;

import com.ixsatec.platform.model.security.ItemAcl;

/**
 * 实例级权限设置（表itemacl）的查询器
 */
public class ItemAclFinder extends AclFinder {

	public ItemAclFinder() {
		super(ItemAcl.class, "itemacl", "itemId", "authorityId");
	}
}
