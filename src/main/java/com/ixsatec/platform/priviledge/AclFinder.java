package com.ixsatec.platform.priviledge;

import com.ixsatec.platform.model.base.DefaultItemFinder;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.ItemTable;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.QueryException;
import com.ixsatec.platform.model.security.ItemAcl;
import com.ixsatec.platform.model.security.ItemTypeAcl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 权限设置（itemacl、itemtypeacl）的查询器
 * 每条权限设置都带出其权限主体的名称、类型、账号和所属空间；参数spaceId限定为该空间的权限主体。
 */
public class AclFinder extends DefaultItemFinder {

	private KeyedItemPersister keyed;

	public AclFinder(Class<? extends Item> itemClass, String tableName, String... keyProperties) {
		super(itemClass, tableName);
		this.keyed = new KeyedItemPersister(itemClass, tableName, keyProperties);
	}

	@Override
	public ItemFeed find(URIInstance inst) {
		List<Object> params = new ArrayList<Object>();
		String where = getWhere(inst, params);
		String spaceId = inst.getString("spaceId");
		if (spaceId != null && spaceId.trim().length() > 0) {
			where += (where.length() == 0 ? " WHERE " : " AND ")
					+ "col_authorityid IN (SELECT col_authid FROM authority WHERE col_workspaceid = ?)";
			params.add(spaceId);
		}
		int start = inst.getInteger("start") == null ? 0 : inst.getInteger("start");
		int limit = inst.getInteger("limit") == null ? -1 : inst.getInteger("limit");
		return query(where, getOrderBy(inst), params, start, limit);
	}

	@Override
	public String getQuerySql(URIInstance inst) {
		return "SELECT * FROM " + getTable().getTableName() + getWhere(inst, new ArrayList<Object>()) + getOrderBy(inst);
	}

	/**
	 * 按条件查询一页权限设置
	 */
	protected ItemFeed query(String where, String orderBy, List<Object> params, int start, int limit) {
		ItemTable table = getTable();
		PreparedStatement ps = null;
		try {
			ItemFeed feed = new ItemFeed();
			ps = prepare("SELECT COUNT(*) FROM " + table.getTableName() + where, params);
			ResultSet rs = ps.executeQuery();
			rs.next();
			feed.setTotalCount(rs.getInt(1));
			ps.close();

			ps = prepare("SELECT * FROM " + table.getTableName() + where + orderBy, params);
			rs = ps.executeQuery();
			int row = 0;
			Map<String, String[]> authorities = new HashMap<String, String[]>();
			while ((limit < 0 || row < start + limit) && rs.next()) {
				if (row++ < start)
					continue;
				Item item = table.toItem(rs);
				fill(item, authorities);
				item.setId(keyed.identity(item));
				item.setNo(row);
				feed.getItems().add(item);
			}
			return feed;
		} catch (QueryException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new QueryException("查询" + table.getTableName() + "出错", ex);
		} finally {
			ItemTable.close(ps);
		}
	}

	/**
	 * 填入权限主体的信息（名称、类型、账号、空间）
	 */
	static void fill(Item item, Map<String, String[]> cache) throws Exception {
		String authId = item instanceof ItemAcl ? ((ItemAcl) item).getAuthorityId() : ((ItemTypeAcl) item).getAuthorityId();
		String[] info = cache == null ? null : cache.get(authId);
		if (info == null) {
			info = new String[4];
			PreparedStatement ps = null;
			try {
				ps = com.ixsatec.platform.runtime.TransactionContext.getConnection().prepareStatement(
						"SELECT col_name, col_typeid, col_digitalid, col_workspaceid FROM authority WHERE col_authid = ?");
				ps.setString(1, authId);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					for (int i = 0; i < 4; i++)
						info[i] = rs.getString(i + 1);
				}
			} finally {
				ItemTable.close(ps);
			}
			if (cache != null)
				cache.put(authId, info);
		}
		Integer type = info[1] == null ? null : Integer.valueOf(info[1]);
		if (item instanceof ItemAcl) {
			ItemAcl acl = (ItemAcl) item;
			acl.setAuthorityName(info[0]);
			acl.setAuthorityType(type);
			acl.setDigitalId(info[2]);
			acl.setSpaceId(info[3]);
		} else {
			ItemTypeAcl acl = (ItemTypeAcl) item;
			acl.setAuthorityName(info[0]);
			acl.setAuthorityType(type);
			acl.setDigitalId(info[2]);
			acl.setSpaceId(info[3]);
		}
	}

	private PreparedStatement prepare(String sql, List<Object> params) throws Exception {
		PreparedStatement ps = getTable().getConnection().prepareStatement(sql);
		for (int i = 0; i < params.size(); i++)
			ps.setObject(i + 1, params.get(i));
		return ps;
	}
}
