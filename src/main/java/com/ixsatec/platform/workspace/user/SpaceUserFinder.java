package com.ixsatec.platform.workspace.user;

import com.ixsatec.platform.model.base.DefaultItemFinder;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.ItemFinder;
import com.ixsatec.platform.model.base.ItemTable;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.QueryException;
import com.ixsatec.platform.user.User;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * 空间成员的查询器
 * 参数：spaceId（必需）；bq按用户的属性（如(name,orderby,asc)）；
 * groupId 排除已在该组中的用户；itemId 排除已单独授权该对象的用户；
 * parentId、itemTypeId（、itemTypeValue） 排除已单独授权该类对象的用户。
 */
public class SpaceUserFinder implements ItemFinder {

	private DefaultItemFinder users = new DefaultItemFinder(User.class, "users");

	public ItemFeed find(URIInstance inst) {
		List<Object> params = new ArrayList<Object>();
		String where = getWhere(inst, params);
		int start = inst.getInteger("start") == null ? 0 : inst.getInteger("start");
		int limit = inst.getInteger("limit") == null ? -1 : inst.getInteger("limit");
		String orderBy = users.getOrderBy(inst);
		if (orderBy.length() == 0)
			orderBy = " ORDER BY col_name ASC";
		PreparedStatement ps = null;
		try {
			ItemFeed feed = new ItemFeed();
			ps = prepare("SELECT COUNT(*) FROM users, spaceusers" + where, params);
			ResultSet rs = ps.executeQuery();
			rs.next();
			feed.setTotalCount(rs.getInt(1));
			ps.close();
			ps = prepare("SELECT id, col_account, col_name, col_workspaceid FROM users, spaceusers" + where + orderBy, params);
			rs = ps.executeQuery();
			int row = 0;
			while ((limit < 0 || row < start + limit) && rs.next()) {
				if (row++ < start)
					continue;
				SpaceUser su = new SpaceUser();
				su.setId(rs.getString(1));
				su.setUserId(rs.getString(1));
				su.setAccount(rs.getString(2));
				su.setName(rs.getString(3));
				su.setSpaceId(rs.getString(4));
				su.setNo(row);
				feed.getItems().add(su);
			}
			return feed;
		} catch (QueryException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new QueryException("查询空间成员出错", ex);
		} finally {
			ItemTable.close(ps);
		}
	}

	public ItemFeed report(URIInstance inst) {
		return find(inst);
	}

	public String getQuerySql(URIInstance inst) {
		return "SELECT id, col_account, col_name, col_workspaceid FROM users, spaceusers"
				+ getWhere(inst, new ArrayList<Object>()) + users.getOrderBy(inst);
	}

	private String getWhere(URIInstance inst, List<Object> params) {
		String spaceId = inst.getString("spaceId");
		if (spaceId == null || spaceId.trim().length() == 0)
			throw new QueryException("没有指定空间", null);
		StringBuilder sb = new StringBuilder(" WHERE col_userid = id AND col_workspaceid = ?");
		params.add(spaceId);
		String bq = users.getWhere(inst, params);
		if (bq.length() > 0)
			sb.append(" AND (").append(bq.substring(" WHERE ".length())).append(")");
		String groupId = inst.getString("groupId");
		if (groupId != null && groupId.trim().length() > 0) {
			sb.append(" AND col_account NOT IN (SELECT col_digitalid FROM authority WHERE col_parentid = ? AND col_typeid = 2)");
			params.add(groupId);
		}
		String itemId = inst.getString("itemId");
		if (itemId != null && itemId.trim().length() > 0) {
			sb.append(" AND col_account NOT IN (SELECT b.col_digitalid FROM itemacl a, authority b "
					+ "WHERE a.col_authorityid = b.col_authid AND b.col_typeid = 2 AND a.col_itemid = ?)");
			params.add(itemId);
		}
		String itemTypeId = inst.getString("itemTypeId");
		String parentId = inst.getString("parentId");
		if (itemTypeId != null && itemTypeId.matches("\\d+") && parentId != null && parentId.trim().length() > 0) {
			sb.append(" AND col_account NOT IN (SELECT b.col_digitalid FROM itemtypeacl a, authority b "
					+ "WHERE a.col_authorityid = b.col_authid AND b.col_typeid = 2 AND a.col_itemtypeid = ? AND a.col_itemparentid = ?");
			params.add(Integer.valueOf(itemTypeId));
			params.add(parentId);
			String value = inst.getString("itemTypeValue");
			if (value != null && value.trim().length() > 0) {
				sb.append(" AND a.col_itemtypevalue = ?");
				params.add(value);
			}
			sb.append(")");
		}
		return sb.toString();
	}

	private PreparedStatement prepare(String sql, List<Object> params) throws Exception {
		PreparedStatement ps = com.ixsatec.platform.runtime.TransactionContext.getConnection().prepareStatement(sql);
		for (int i = 0; i < params.size(); i++)
			ps.setObject(i + 1, params.get(i));
		return ps;
	}
}
