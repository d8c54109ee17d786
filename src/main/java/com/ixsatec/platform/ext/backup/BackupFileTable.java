package com.ixsatec.platform.ext.backup;

import com.ixsatec.platform.database.DerbyHelper;
import com.ixsatec.platform.model.base.ItemTable;
import com.ixsatec.platform.model.exception.PersistenceException;

import java.beans.PropertyDescriptor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.derby.jdbc.EmbeddedDataSource;

/**
 * 备份数据库（Derby数据库backup）中表backupfile与BackupFile属性的映射
 * 每次操作单独取连接并自动提交：备份、还原主数据库时会关闭整个Derby系统，不能长期持有连接。
 */
public class BackupFileTable {

	public static final String TABLE = "backupfile";

	private static Map<String, Integer> columns;

	/**
	 * 备份数据库的连接（数据库不存在时创建）
	 */
	public static Connection getConnection() {
		try {
			EmbeddedDataSource ds = new EmbeddedDataSource();
			ds.setDatabaseName("backup");
			ds.setCreateDatabase("create");
			Connection con = ds.getConnection();
			con.setAutoCommit(true);
			return con;
		} catch (SQLException ex) {
			throw new PersistenceException("连接备份数据库出错", ex);
		}
	}

	public static void close(Connection con) {
		try {
			if (con != null && !con.isClosed())
				con.close();
		} catch (Exception ex) {
		}
	}

	public static void close(PreparedStatement ps) {
		try {
			if (ps != null)
				ps.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * 表的字段（小写字段名 - JDBC类型）；表不存在时先按backupschema.sql建表
	 */
	public static synchronized Map<String, Integer> getColumns(Connection con) {
		if (columns == null) {
			try {
				columns = readColumns(con);
			} catch (SQLException ex) {
				if (!"42X05".equals(ex.getSQLState()))
					throw new PersistenceException("读取备份数据库出错", ex);
				DerbyHelper.setupBackupDatabase();
				try {
					columns = readColumns(con);
				} catch (SQLException e) {
					throw new PersistenceException("备份数据库中没有表backupfile", e);
				}
			}
		}
		return columns;
	}

	private static Map<String, Integer> readColumns(Connection con) throws SQLException {
		PreparedStatement ps = con.prepareStatement("SELECT * FROM " + TABLE + " WHERE 1=0");
		try {
			ResultSetMetaData md = ps.executeQuery().getMetaData();
			Map<String, Integer> cols = new LinkedHashMap<String, Integer>();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				cols.put(md.getColumnName(i).toLowerCase(), md.getColumnType(i));
			}
			return cols;
		} finally {
			close(ps);
		}
	}

	/**
	 * 已映射到字段的属性（字段名 - 属性）
	 */
	public static Map<String, PropertyDescriptor> getMappedProperties(Connection con) {
		Map<String, Integer> cols = getColumns(con);
		Map<String, PropertyDescriptor> mapped = new LinkedHashMap<String, PropertyDescriptor>();
		for (PropertyDescriptor pd : ItemTable.properties(BackupFile.class)) {
			if (pd.getReadMethod() == null || pd.getWriteMethod() == null || !ItemTable.isSimple(pd.getPropertyType()))
				continue;
			String col = ItemTable.column(pd.getName());
			if (cols.containsKey(col) && !mapped.containsKey(col))
				mapped.put(col, pd);
		}
		return mapped;
	}

	/**
	 * 从当前行创建对象
	 */
	public static BackupFile toItem(ResultSet rs, Connection con) throws Exception {
		BackupFile bf = new BackupFile();
		for (Map.Entry<String, PropertyDescriptor> e : getMappedProperties(con).entrySet()) {
			Object value = rs.getObject(e.getKey());
			if (value != null)
				e.getValue().getWriteMethod().invoke(bf, ItemTable.convert(value, e.getValue().getPropertyType()));
		}
		return bf;
	}

	/**
	 * 以对象的cols属性为参数设置语句，返回下一个参数位置
	 */
	public static int setParameters(PreparedStatement ps, BackupFile bf, List<String> cols, Connection con)
			throws Exception {
		Map<String, PropertyDescriptor> mapped = getMappedProperties(con);
		Map<String, Integer> types = getColumns(con);
		int i = 1;
		for (String col : cols) {
			Object value = ItemTable.toColumnValue(mapped.get(col).getReadMethod().invoke(bf), types.get(col));
			if (value == null)
				ps.setNull(i++, types.get(col));
			else
				ps.setObject(i++, value);
		}
		return i;
	}
}
