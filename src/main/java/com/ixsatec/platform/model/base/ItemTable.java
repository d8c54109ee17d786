package com.ixsatec.platform.model.base;

import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.runtime.TransactionContext;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 企业级对象类型与其数据表之间的映射
 * 基本属性id、created、updated、creatorname等对应同名字段，publick对应col_public，
 * spaceId对应col_workspaceid，其他属性对应col_属性名（小写）；只映射表中存在的字段。
 */
public class ItemTable {

	private static final Map<String, Map<String, Integer>> columnCache = new ConcurrentHashMap<String, Map<String, Integer>>();

	private Class<? extends Item> itemClass;
	private String tableName;

	public ItemTable(Class<? extends Item> itemClass, String tableName) {
		this.itemClass = itemClass;
		this.tableName = tableName;
	}

	public Class<? extends Item> getItemClass() {
		return itemClass;
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * 属性对应的字段名（小写）
	 */
	public static String column(String property) {
		String p = property.toLowerCase();
		if (p.startsWith("col_") || p.equals("id") || p.equals("created") || p.equals("updated")
				|| p.startsWith("creator") || p.startsWith("updator"))
			return p;
		if (p.equals("publick"))
			return "col_public";
		if (p.equals("spaceid"))
			return "col_workspaceid";
		return "col_" + p;
	}

	/**
	 * 表的字段（小写字段名 - JDBC类型）
	 */
	public Map<String, Integer> getColumns() {
		Map<String, Integer> columns = columnCache.get(tableName);
		if (columns == null) {
			PreparedStatement ps = null;
			try {
				ps = TransactionContext.getConnection().prepareStatement("SELECT * FROM " + tableName + " WHERE 1=0");
				ResultSetMetaData md = ps.executeQuery().getMetaData();
				columns = new LinkedHashMap<String, Integer>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					columns.put(md.getColumnName(i).toLowerCase(), md.getColumnType(i));
				}
				columnCache.put(tableName, columns);
			} catch (Exception ex) {
				throw new PersistenceException("读取数据表" + tableName + "出错", ex);
			} finally {
				close(ps);
			}
		}
		return columns;
	}

	/**
	 * 已映射到字段的属性（字段名 - 属性）
	 */
	public Map<String, PropertyDescriptor> getMappedProperties() {
		Map<String, PropertyDescriptor> mapped = new LinkedHashMap<String, PropertyDescriptor>();
		Map<String, Integer> columns = getColumns();
		for (PropertyDescriptor pd : properties(itemClass)) {
			if (pd.getReadMethod() == null || pd.getWriteMethod() == null || !isSimple(pd.getPropertyType()))
				continue;
			String col = column(pd.getName());
			if (columns.containsKey(col) && !mapped.containsKey(col))
				mapped.put(col, pd);
		}
		return mapped;
	}

	/**
	 * 从当前行创建对象
	 */
	public Item toItem(ResultSet rs) throws Exception {
		Item item = itemClass.newInstance();
		for (Map.Entry<String, PropertyDescriptor> e : getMappedProperties().entrySet()) {
			Object value = rs.getObject(e.getKey());
			if (value != null)
				e.getValue().getWriteMethod().invoke(item, convert(value, e.getValue().getPropertyType()));
		}
		return item;
	}

	/**
	 * 读取对象属性作为某字段的参数值
	 */
	public Object columnValue(Item item, String column) throws Exception {
		PropertyDescriptor pd = getMappedProperties().get(column);
		Object value = pd.getReadMethod().invoke(item);
		return toColumnValue(value, getColumns().get(column));
	}

	/**
	 * 把参数值转成字段类型
	 */
	public static Object toColumnValue(Object value, Integer sqlType) {
		if (value == null)
			return null;
		if (value instanceof Date)
			return new Timestamp(((Date) value).getTime());
		if (value instanceof Boolean)
			value = ((Boolean) value).booleanValue() ? 1 : 0;
		switch (sqlType == null ? Types.VARCHAR : sqlType.intValue()) {
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.TINYINT:
			return value.toString().trim().length() == 0 ? null : Integer.valueOf(value.toString().trim());
		case Types.BIGINT:
			return value.toString().trim().length() == 0 ? null : Long.valueOf(value.toString().trim());
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DECIMAL:
		case Types.NUMERIC:
			return value.toString().trim().length() == 0 ? null : new java.math.BigDecimal(value.toString().trim());
		default:
			return value.toString();
		}
	}

	/**
	 * 把字段值或文本转成属性类型
	 */
	public static Object convert(Object value, Class<?> type) throws Exception {
		if (value == null)
			return null;
		if (value instanceof Clob) {
			Reader r = ((Clob) value).getCharacterStream();
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[4096];
			int n;
			while ((n = r.read(buf)) > 0)
				sb.append(buf, 0, n);
			r.close();
			value = sb.toString();
		}
		if (type.isInstance(value) && !(value instanceof Timestamp && type == Date.class))
			return value;
		String s = value.toString().trim();
		if (type == String.class)
			return value.toString();
		if (type == Date.class) {
			if (value instanceof Date)
				return new Date(((Date) value).getTime());
			return s.length() == 0 ? null : new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
		}
		if (type == Integer.class || type == int.class) {
			if (value instanceof Number)
				return ((Number) value).intValue();
			return s.length() == 0 ? (type == int.class ? 0 : null) : Integer.valueOf(s);
		}
		if (type == Long.class || type == long.class) {
			if (value instanceof Number)
				return ((Number) value).longValue();
			return s.length() == 0 ? (type == long.class ? 0L : null) : Long.valueOf(s);
		}
		if (type == Double.class || type == double.class) {
			if (value instanceof Number)
				return ((Number) value).doubleValue();
			return s.length() == 0 ? (type == double.class ? 0d : null) : Double.valueOf(s);
		}
		if (type == Boolean.class || type == boolean.class) {
			if (value instanceof Number)
				return ((Number) value).intValue() != 0;
			return "1".equals(s) || "true".equalsIgnoreCase(s);
		}
		return null;
	}

	/**
	 * 可读写的简单类型属性
	 */
	public static PropertyDescriptor[] properties(Class<?> c) {
		try {
			BeanInfo info = Introspector.getBeanInfo(c);
			return info.getPropertyDescriptors();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static boolean isSimple(Class<?> type) {
		return type == String.class || type == Date.class || type == Integer.class || type == int.class
				|| type == Long.class || type == long.class || type == Double.class || type == double.class
				|| type == Boolean.class || type == boolean.class;
	}

	public static void close(PreparedStatement ps) {
		try {
			if (ps != null)
				ps.close();
		} catch (Exception ex) {
		}
	}

	public Connection getConnection() {
		return TransactionContext.getConnection();
	}
}
