package com.ixsatec.platform.model.base;

import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 按表映射持久化企业级对象（以id为主键）
 */
public class DefaultItemPersister implements ItemPersister {

	private DefaultItemFinder finder;
	private ItemTable table;

	public DefaultItemPersister(Class<? extends Item> itemClass, String tableName) {
		this.finder = new DefaultItemFinder(itemClass, tableName);
		this.table = finder.getTable();
	}

	public ItemTable getTable() {
		return table;
	}

	public Item load(Item item) {
		PreparedStatement ps = null;
		try {
			ps = table.getConnection().prepareStatement("SELECT * FROM " + table.getTableName() + " WHERE id = ?");
			ps.setString(1, item.getId());
			ResultSet rs = ps.executeQuery();
			if (rs.next())
				return table.toItem(rs);
			return table.getItemClass().newInstance();
		} catch (Exception ex) {
			throw new PersistenceException("读取" + table.getTableName() + "出错", ex);
		} finally {
			ItemTable.close(ps);
		}
	}

	public Item create(Item item) {
		if (item.getId() == null || item.getId().trim().length() == 0)
			item.setId(UUID.randomUUID().toString());
		Date now = new Date();
		if (item.getCreated() == null)
			item.setCreated(now);
		item.setUpdated(now);
		List<String> cols = new ArrayList<String>(table.getMappedProperties().keySet());
		StringBuilder sql = new StringBuilder("INSERT INTO " + table.getTableName() + " (");
		StringBuilder values = new StringBuilder();
		for (int i = 0; i < cols.size(); i++) {
			sql.append(i == 0 ? "" : ", ").append(cols.get(i));
			values.append(i == 0 ? "?" : ", ?");
		}
		sql.append(") VALUES (").append(values).append(")");
		execute(sql.toString(), item, cols, null);
		return item;
	}

	public Item update(Item item) {
		item.setUpdated(new Date());
		List<String> cols = new ArrayList<String>(table.getMappedProperties().keySet());
		cols.remove("id");
		cols.remove("created");
		cols.remove("creatorname");
		cols.remove("creatornum");
		execute(updateSql(cols), item, cols, item.getId());
		return item;
	}

	public void delete(Item item) {
		execute("DELETE FROM " + table.getTableName() + " WHERE id = ?", item, new ArrayList<String>(), item.getId());
	}

	public void partialUpdate(Item item, String propertyName) {
		item.setUpdated(new Date());
		List<String> cols = new ArrayList<String>();
		cols.add(ItemTable.column(propertyName));
		if (table.getColumns().containsKey("updated"))
			cols.add("updated");
		execute(updateSql(cols), item, cols, item.getId());
	}

	public void lock(Item item) {
		setLock(item, 1);
	}

	public void unlock(Item item) {
		setLock(item, 0);
	}

	public void bulkUpdate(Item item, URIInstance inst) {
		throw new PersistenceException("不支持批量修改" + table.getTableName());
	}

	public void bulkDelete(URIInstance inst) {
		bulkDelete(finder, inst);
	}

	/**
	 * 删除查询器表中满足bq条件的对象
	 */
	public static void bulkDelete(DefaultItemFinder finder, URIInstance inst) {
		ItemTable table = finder.getTable();
		List<Object> params = new ArrayList<Object>();
		String where = finder.getWhere(inst, params);
		PreparedStatement ps = null;
		try {
			ps = table.getConnection().prepareStatement("DELETE FROM " + table.getTableName() + where);
			for (int i = 0; i < params.size(); i++)
				ps.setObject(i + 1, params.get(i));
			ps.executeUpdate();
		} catch (Exception ex) {
			throw new PersistenceException("删除" + table.getTableName() + "出错", ex);
		} finally {
			ItemTable.close(ps);
		}
	}

	private void setLock(Item item, int lock) {
		if (!table.getColumns().containsKey("col_lock"))
			return;
		PreparedStatement ps = null;
		try {
			ps = table.getConnection().prepareStatement("UPDATE " + table.getTableName() + " SET col_lock = ? WHERE id = ?");
			ps.setInt(1, lock);
			ps.setString(2, item.getId());
			ps.executeUpdate();
		} catch (Exception ex) {
			throw new PersistenceException("锁定" + table.getTableName() + "出错", ex);
		} finally {
			ItemTable.close(ps);
		}
	}

	private String updateSql(List<String> cols) {
		StringBuilder sql = new StringBuilder("UPDATE " + table.getTableName() + " SET ");
		for (int i = 0; i < cols.size(); i++)
			sql.append(i == 0 ? "" : ", ").append(cols.get(i)).append(" = ?");
		return sql.append(" WHERE id = ?").toString();
	}

	/**
	 * 以对象的cols属性为参数执行sql，id不为null时作为最后一个参数
	 */
	private void execute(String sql, Item item, List<String> cols, String id) {
		PreparedStatement ps = null;
		try {
			ps = table.getConnection().prepareStatement(sql);
			int i = 1;
			for (String col : cols) {
				Object value = table.columnValue(item, col);
				if (value == null)
					ps.setNull(i++, table.getColumns().get(col));
				else
					ps.setObject(i++, value);
			}
			if (id != null)
				ps.setString(i, id);
			ps.executeUpdate();
		} catch (Exception ex) {
			throw new PersistenceException("保存" + table.getTableName() + "出错", ex);
		} finally {
			ItemTable.close(ps);
		}
	}
}
