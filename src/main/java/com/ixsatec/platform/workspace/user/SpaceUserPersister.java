package com.ixsatec.platform.workspace.user;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemPersister;
import com.ixsatec.platform.model.base.ItemTable;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.model.exception.ValidationException;
import com.ixsatec.platform.runtime.TransactionContext;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

/**
 * 空间成员的持久化器：把一组用户加入空间或移出空间；
 * 移出空间时同时删除用户在该空间中的组成员关系和单独授权
 */
public class SpaceUserPersister implements ItemPersister {

	public Item load(Item item) {
		return item;
	}

	public Item create(Item item) {
		SpaceUser su = (SpaceUser) item;
		String spaceId = spaceId(su);
		for (String userId : userIds(su)) {
			execute("INSERT INTO spaceusers (col_userid, col_workspaceid) SELECT id, ? FROM users WHERE id = ? "
					+ "AND id NOT IN (SELECT col_userid FROM spaceusers WHERE col_workspaceid = ?)", spaceId, userId, spaceId);
		}
		return su;
	}

	public Item update(Item item) {
		return create(item);
	}

	public void delete(Item item) {
		SpaceUser su = (SpaceUser) item;
		String spaceId = spaceId(su);
		for (String userId : userIds(su)) {
			String inSpace = "SELECT col_authid FROM authority WHERE col_workspaceid = ? AND col_typeid = 2 "
					+ "AND col_digitalid IN (SELECT col_account FROM users WHERE id = ?)";
			execute("DELETE FROM itemacl WHERE col_authorityid IN (" + inSpace + ")", spaceId, userId);
			execute("DELETE FROM itemtypeacl WHERE col_authorityid IN (" + inSpace + ")", spaceId, userId);
			execute("DELETE FROM authority WHERE col_authid IN (" + inSpace + ")", spaceId, userId);
			execute("DELETE FROM spaceusers WHERE col_userid = ? AND col_workspaceid = ?", userId, spaceId);
		}
	}

	public void partialUpdate(Item item, String propertyName) {
		throw new PersistenceException("不支持修改空间成员");
	}

	public void lock(Item item) {
	}

	public void unlock(Item item) {
	}

	public void bulkUpdate(Item item, URIInstance inst) {
		throw new PersistenceException("不支持批量修改空间成员");
	}

	public void bulkDelete(URIInstance inst) {
		throw new PersistenceException("不支持批量删除空间成员");
	}

	private static String spaceId(SpaceUser su) {
		if (su.getSpaceId() == null || su.getSpaceId().trim().length() == 0)
			throw new ValidationException("没有指定空间");
		return su.getSpaceId().trim();
	}

	private static List<String> userIds(SpaceUser su) {
		List<String> ids = new ArrayList<String>();
		for (String id : su.getUserIds()) {
			if (id != null && id.trim().length() > 0 && !ids.contains(id.trim()))
				ids.add(id.trim());
		}
		if (su.getUserId() != null && su.getUserId().trim().length() > 0 && !ids.contains(su.getUserId().trim()))
			ids.add(su.getUserId().trim());
		return ids;
	}

	private static void execute(String sql, String... params) {
		PreparedStatement ps = null;
		try {
			ps = TransactionContext.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				ps.setString(i + 1, params[i]);
			ps.executeUpdate();
		} catch (Exception ex) {
			throw new PersistenceException("保存空间成员出错", ex);
		} finally {
			ItemTable.close(ps);
		}
	}
}
