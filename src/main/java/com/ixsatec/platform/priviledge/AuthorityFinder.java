package com.ixsatec.platform.priviledge;

import com.ixsatec.platform.model.security.Authority;

/**
 * 权限主体（表authority）的查询器
 * 查询条件可用name、typeId、workspaceId、parentId、digitalId、authId等属性，结果的id即authId。
 */
public class AuthorityFinder extends KeyedItemFinder {

	public AuthorityFinder() {
		super(Authority.class, "authority", "authId");
	}
}
