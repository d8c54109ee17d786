package com.ixsatec.platform.priviledge;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.model.exception.ValidationException;
import com.ixsatec.platform.model.security.Authority;
import com.ixsatec.platform.model.security.ItemTypeAcl;

import java.util.ArrayList;
import java.util.List;

/**
 * 类级权限设置的持久化器（以itemParentId、itemTypeId、authorityId、itemTypeValue为键）
 * authorityId、itemTypeValue可为逗号分隔的多个值（多个组、多个字段）；修改时不存在则新建；
 * 删除单独授权用户的最后一条权限时同时删除其权限主体。
 */
public class ItemTypeAclPersister extends KeyedItemPersister {

	public ItemTypeAclPersister() {
		super(ItemTypeAcl.class, "itemtypeacl", "itemParentId", "itemTypeId", "authorityId", "itemTypeValue");
	}

	@Override
	public Item load(Item item) {
		ItemTypeAcl key = (ItemTypeAcl) item;
		if (AuthorityPersister.isEmpty(key.getItemTypeValue()))
			key.setItemTypeValue("NULL");
		ItemTypeAcl acl = (ItemTypeAcl) super.load(key);
		if (acl.getAuthorityId() != null) {
			try {
				AclFinder.fill(acl, null);
			} catch (Exception ex) {
				throw new PersistenceException("读取权限主体出错", ex);
			}
		}
		return acl;
	}

	@Override
	public Item create(Item item) {
		ItemTypeAcl acl = (ItemTypeAcl) item;
		List<String> authIds = new ArrayList<String>();
		if (acl.getAuthorities() != null && !acl.getAuthorities().isEmpty()) {
			AuthorityPersister.createAclAuthorities(acl.getAuthorities(), acl.getSpaceId());
			for (Authority a : acl.getAuthorities())
				authIds.add(a.getAuthId());
		} else {
			authIds.addAll(ItemAclPersister.split(acl.getAuthorityId()));
		}
		if (authIds.isEmpty())
			throw new ValidationException("没有指定授权的组或用户");
		for (String authId : authIds)
			save(acl, authId);
		return acl;
	}

	@Override
	public Item update(Item item) {
		ItemTypeAcl acl = (ItemTypeAcl) item;
		for (String authId : ItemAclPersister.split(acl.getAuthorityId()))
			save(acl, authId);
		return acl;
	}

	@Override
	public void delete(Item item) {
		ItemTypeAcl acl = (ItemTypeAcl) item;
		for (String authId : ItemAclPersister.split(acl.getAuthorityId())) {
			for (String value : values(acl.getItemTypeValue())) {
				ItemTypeAcl a = new ItemTypeAcl();
				a.setItemParentId(acl.getItemParentId());
				a.setItemTypeId(acl.getItemTypeId());
				a.setAuthorityId(authId);
				a.setItemTypeValue(value);
				super.delete(a);
			}
			AuthorityPersister.dropIfOrphan(authId);
		}
	}

	/**
	 * 新建或修改一个组或用户对一类对象（或其每个值，如多个字段）的权限
	 */
	private void save(ItemTypeAcl acl, String authId) {
		if (acl.getItemTypeId() == null || AuthorityPersister.isEmpty(acl.getItemParentId()))
			throw new ValidationException("没有指定授权的对象类型");
		for (String value : values(acl.getItemTypeValue())) {
			ItemTypeAcl a = new ItemTypeAcl();
			a.setItemParentId(acl.getItemParentId());
			a.setItemTypeId(acl.getItemTypeId());
			a.setAuthorityId(authId);
			a.setItemTypeValue(value);
			a.setAcl(acl.getAcl() == null ? "" : acl.getAcl());
			ItemTypeAcl existing = (ItemTypeAcl) super.load(a);
			if (existing.getAuthorityId() == null)
				super.create(a);
			else {
				super.update(a);
				a.setId(existing.getId());
			}
			acl.setId(a.getId());
		}
	}

	private static List<String> values(String itemTypeValue) {
		List<String> list = ItemAclPersister.split(itemTypeValue);
		if (list.isEmpty())
			list.add("NULL");
		return list;
	}
}
