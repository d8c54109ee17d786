package com.ixsatec.platform.priviledge;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.exception.ValidationException;
import com.ixsatec.platform.model.security.Authority;
import com.ixsatec.platform.model.security.ItemAcl;

import java.util.ArrayList;
import java.util.List;

/**
 * 实例级权限设置的持久化器（以itemId、authorityId为键）
 * 新建时authorityId可为逗号分隔的多个组，或带上要新建的单独授权用户；修改时不存在则新建；
 * 删除单独授权用户的最后一条权限时同时删除其权限主体。
 */
public class ItemAclPersister extends KeyedItemPersister {

	public ItemAclPersister() {
		super(ItemAcl.class, "itemacl", "itemId", "authorityId");
	}

	@Override
	public Item load(Item item) {
		ItemAcl acl = (ItemAcl) super.load(item);
		if (acl.getAuthorityId() != null) {
			try {
				AclFinder.fill(acl, null);
			} catch (Exception ex) {
				throw new com.ixsatec.platform.model.exception.PersistenceException("读取权限主体出错", ex);
			}
		}
		return acl;
	}

	@Override
	public Item create(Item item) {
		ItemAcl acl = (ItemAcl) item;
		if (AuthorityPersister.isEmpty(acl.getItemId()))
			throw new ValidationException("没有指定授权对象");
		List<String> authIds = new ArrayList<String>();
		if (acl.getAuthorities() != null && !acl.getAuthorities().isEmpty()) {
			AuthorityPersister.createAclAuthorities(acl.getAuthorities(), acl.getSpaceId());
			for (Authority a : acl.getAuthorities())
				authIds.add(a.getAuthId());
		} else {
			authIds.addAll(split(acl.getAuthorityId()));
		}
		if (authIds.isEmpty())
			throw new ValidationException("没有指定授权的组或用户");
		for (String authId : authIds)
			save(acl, authId);
		return acl;
	}

	@Override
	public Item update(Item item) {
		ItemAcl acl = (ItemAcl) item;
		for (String authId : split(acl.getAuthorityId()))
			save(acl, authId);
		return acl;
	}

	@Override
	public void delete(Item item) {
		ItemAcl acl = (ItemAcl) item;
		for (String authId : split(acl.getAuthorityId())) {
			ItemAcl a = new ItemAcl();
			a.setItemId(acl.getItemId());
			a.setAuthorityId(authId);
			super.delete(a);
			AuthorityPersister.dropIfOrphan(authId);
		}
	}

	/**
	 * 新建或修改一个组或用户的权限
	 */
	private void save(ItemAcl acl, String authId) {
		ItemAcl a = new ItemAcl();
		a.setItemId(acl.getItemId());
		a.setItemTypeId(acl.getItemTypeId() == null ? Integer.valueOf(2) : acl.getItemTypeId());
		a.setAuthorityId(authId);
		a.setAcl(acl.getAcl() == null ? "" : acl.getAcl());
		ItemAcl existing = (ItemAcl) super.load(a);
		if (existing.getAuthorityId() == null)
			super.create(a);
		else {
			a.setId(existing.getId());
			super.update(a);
		}
		acl.setId(a.getId());
	}

	static List<String> split(String s) {
		List<String> list = new ArrayList<String>();
		if (s != null) {
			for (String v : s.split(",")) {
				if (v.trim().length() > 0)
					list.add(v.trim());
			}
		}
		return list;
	}
}
