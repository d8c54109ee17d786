package com.ixsatec.platform.priviledge;

import com.ixsatec.platform.model.base.DefaultItemFinder;
import com.ixsatec.platform.model.base.DefaultItemPersister;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemPersister;
import com.ixsatec.platform.model.base.ItemTable;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 以一个或多个属性为键（而不是id）持久化企业级对象
 * 读取时找不到返回id为null的新对象；对象的id由键属性的值组成（以_连接）。
 */
public class KeyedItemPersister implements ItemPersister {

	protected ItemTable table;
	protected String[] keys;
	private DefaultItemFinder finder;

	public KeyedItemPersister(Class<? extends Item> itemClass, String tableName, String... keyProperties) {
		this.table = new ItemTable(itemClass, tableName);
		this.keys = keyProperties;
		this.finder = new DefaultItemFinder(itemClass, tableName);
	}

	public ItemTable getTable() {
		return table;
	}

	/**
	 * 对象的标识：键属性值以_连接
	 */
	public String identity(Item item) {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < keys.length; i++) {
				Object v = table.getMappedProperties().get(ItemTable.column(keys[i])).getReadMethod().invoke(item);
				sb.append(i == 0 ? "" : "_").append(v);
			}
		} catch (Exception ex) {
			throw new PersistenceException("读取" + table.getTableName() + "的键出错", ex);
		}
		return sb.toString();
	}

	public Item load(Item item) {
		PreparedStatement ps = null;
		try {
			ps = prepare("SELECT * FROM " + table.getTableName() + keyWhere(), item, new ArrayList<String>(), true);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				Item result = table.toItem(rs);
				result.setId(identity(result));
				return result;
			}
			return table.getItemClass().newInstance();
		} catch (PersistenceException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PersistenceException("读取" + table.getTableName() + "出错", ex);
		} finally {
			ItemTable.close(ps);
		}
	}

	public Item create(Item item) {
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
		execute(sql.toString(), item, cols, false);
		item.setId(identity(item));
		return item;
	}

	public Item update(Item item) {
		item.setUpdated(new Date());
		List<String> cols = new ArrayList<String>(table.getMappedProperties().keySet());
		cols.removeAll(keyColumns());
		cols.remove("id");
		cols.remove("created");
		cols.remove("creatorname");
		cols.remove("creatornum");
		if (!cols.isEmpty())
			execute(updateSql(cols), item, cols, true);
		return item;
	}

	public void delete(Item item) {
		execute("DELETE FROM " + table.getTableName() + keyWhere(), item, new ArrayList<String>(), true);
	}

	public void partialUpdate(Item item, String propertyName) {
		List<String> cols = new ArrayList<String>();
		cols.add(ItemTable.column(propertyName));
		if (table.getColumns().containsKey("updated")) {
			item.setUpdated(new Date());
			cols.add("updated");
		}
		execute(updateSql(cols), item, cols, true);
	}

	public void lock(Item item) {
	}

	public void unlock(Item item) {
	}

	public void bulkUpdate(Item item, URIInstance inst) {
		throw new PersistenceException("不支持批量修改" + table.getTableName());
	}

	public void bulkDelete(URIInstance inst) {
		DefaultItemPersister.bulkDelete(finder, inst);
	}

	protected List<String> keyColumns() {
		List<String> cols = new ArrayList<String>();
		for (String key : keys)
			cols.add(ItemTable.column(key));
		return cols;
	}

	protected String keyWhere() {
		StringBuilder sb = new StringBuilder(" WHERE ");
		List<String> cols = keyColumns();
		for (int i = 0; i < cols.size(); i++)
			sb.append(i == 0 ? "" : " AND ").append(cols.get(i)).append(" = ?");
		return sb.toString();
	}

	private String updateSql(List<String> cols) {
		StringBuilder sql = new StringBuilder("UPDATE " + table.getTableName() + " SET ");
		for (int i = 0; i < cols.size(); i++)
			sql.append(i == 0 ? "" : ", ").append(cols.get(i)).append(" = ?");
		return sql.append(keyWhere()).toString();
	}

	/**
	 * 以对象的cols属性为参数（withKeys时随后是键属性）准备sql
	 */
	private PreparedStatement prepare(String sql, Item item, List<String> cols, boolean withKeys) throws Exception {
		PreparedStatement ps = table.getConnection().prepareStatement(sql);
		List<String> all = new ArrayList<String>(cols);
		if (withKeys)
			all.addAll(keyColumns());
		int i = 1;
		for (String col : all) {
			if (!table.getMappedProperties().containsKey(col))
				throw new PersistenceException(table.getTableName() + "中没有字段" + col + "：" + Arrays.asList(keys));
			Object value = table.columnValue(item, col);
			if (value == null)
				ps.setNull(i++, table.getColumns().get(col));
			else
				ps.setObject(i++, value);
		}
		return ps;
	}

	private void execute(String sql, Item item, List<String> cols, boolean withKeys) {
		PreparedStatement ps = null;
		try {
			ps = prepare(sql, item, cols, withKeys);
			ps.executeUpdate();
		} catch (PersistenceException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PersistenceException("保存" + table.getTableName() + "出错", ex);
		} finally {
			ItemTable.close(ps);
		}
	}
}
