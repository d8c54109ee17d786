package com.ixsatec.platform.database;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.ddlutils.DdlUtilsException;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.ModelException;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.platform.CreationParameters;
import org.apache.ddlutils.platform.ModelBasedResultSetIterator;
import org.apache.ddlutils.platform.PlatformImplBase;

/**
 * 在DDLUtils 1.0上提供原补丁版Platform的几个方法：
 * 在给定的（事务）连接上读取单个表、修改表结构、分页检索。
 */
public class PlatformSupport {

	/**
	 * 从数据库读取一个表的结构
	 * @return Table，若该表不存在返回null
	 */
	public static Table loadTable(Platform platform, Connection con, String tabName) {
		platform.getModelReader().setDefaultTablePattern(tabName);
		try {
			return platform.readModelFromDatabase(con, ConnectionFactory.getDatabaseName()).findTable(tabName);
		} catch (ModelException ex) {
			// 外键引用的表须在同一模型中：与全部表一起读取
			platform.getModelReader().setDefaultTablePattern(null);
			return platform.readModelFromDatabase(con, ConnectionFactory.getDatabaseName()).findTable(tabName);
		}
	}

	/**
	 * 有外键引用tabName的表：{表名, 外键名}
	 */
	public static List<String[]> foreignKeysTo(Connection con, String tabName) throws SQLException {
		List<String[]> keys = new ArrayList<String[]>();
		ResultSet rs = con.getMetaData().getExportedKeys(null, null, tabName.toUpperCase());
		while (rs.next())
			keys.add(new String[] { rs.getString("FKTABLE_NAME"), rs.getString("FK_NAME") });
		rs.close();
		return keys;
	}

	/**
	 * 把表结构从oldTable修改为newTable
	 */
	public static void alterTable(Platform platform, Connection con, Table oldTable, Table newTable,
			boolean continueOnError) {
		Database current = new Database();
		current.addTable(oldTable);
		Database desired = new Database();
		desired.addTable(newTable);
		// 外键两端的其他表（本表引用的表、引用本表的表）也放入两个模型，重建表时外键随之删除、重建
		List<String> related = new ArrayList<String>();
		for (ForeignKey fk : newTable.getForeignKeys())
			related.add(fk.getForeignTableName());
		for (ForeignKey fk : oldTable.getForeignKeys())
			related.add(fk.getForeignTableName());
		try {
			for (String[] key : foreignKeysTo(con, oldTable.getName()))
				related.add(key[0]);
		} catch (SQLException ex) {
			throw new DdlUtilsException(ex);
		}
		for (String name : related) {
			Table tab = DatabaseModel.getInstance().getTable(name);
			if (tab != null && current.findTable(name) == null) {
				current.addTable(tab);
				desired.addTable(tab);
			}
		}
		StringWriter sql = new StringWriter();
		platform.getSqlBuilder().setWriter(sql);
		try {
			platform.getSqlBuilder().alterDatabase(current, desired, new CreationParameters());
		} catch (IOException ex) {
			throw new DdlUtilsException(ex);
		}
		platform.evaluateBatch(con, sql.toString(), continueOnError);
	}

	/**
	 * 检索第start到第end条记录（从0开始，end小于0时到最后）
	 */
	public static List fetch(Platform platform, Connection con, Database model, String sql,
			Collection parameters, Table[] queryHints, int start, int end) throws Exception {
		PreparedStatement ps = con.prepareStatement(sql);
		try {
			int idx = 1;
			if (parameters != null) {
				for (Object param : parameters) {
					ps.setObject(idx++, param);
				}
			}
			ResultSet rs = ps.executeQuery();
			ModelBasedResultSetIterator it = new ModelBasedResultSetIterator(
					(PlatformImplBase) platform, model, rs, queryHints, false);
			List result = new ArrayList();
			for (int row = 0; (end < 0 || row <= end) && it.hasNext(); row++) {
				if (row >= start)
					result.add(it.next());
				else
					it.advance();
			}
			rs.close();
			return result;
		} finally {
			ps.close();
		}
	}
}
