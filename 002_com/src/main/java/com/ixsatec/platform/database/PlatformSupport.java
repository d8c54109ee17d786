package com.ixsatec.platform.database;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.ddlutils.DdlUtilsException;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.model.Database;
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
		return platform.readModelFromDatabase(con, ConnectionFactory.getDatabaseName()).findTable(tabName);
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
