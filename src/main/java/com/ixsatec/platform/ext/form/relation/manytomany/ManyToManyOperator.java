package com.ixsatec.platform.ext.form.relation.manytomany;

import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.relation.record.QueryRecordSqlBuilder;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.runtime.TransactionContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * 多对多关系：关系表 TABa_TABb（列 TABa_ID、TABb_ID，及创建时间、创建人）
 */
public class ManyToManyOperator {

	public static boolean isRelated(Record r1, Record r2) {
		String table = table(r1, r2, false);
		if (table == null) {
			return false;
		}
		try {
			PreparedStatement ps = TransactionContext.getConnection().prepareStatement(
					"SELECT COUNT(*) FROM " + table + " WHERE " + idName(r1) + "=? AND " + idName(r2) + "=?");
			ps.setInt(1, Integer.parseInt(r1.getId()));
			ps.setInt(2, Integer.parseInt(r2.getId()));
			ResultSet rs = ps.executeQuery();
			int count = rs.next() ? rs.getInt(1) : 0;
			rs.close();
			ps.close();
			return count > 0;
		} catch (Exception ex) {
			throw new PersistenceException("查询多对多关系时出错", ex);
		}
	}

	public static void delete(Record r1, Record r2) {
		String table = table(r1, r2, false);
		if (table == null) {
			return;
		}
		try {
			PreparedStatement ps = TransactionContext.getConnection().prepareStatement(
					"DELETE FROM " + table + " WHERE " + idName(r1) + "=? AND " + idName(r2) + "=?");
			ps.setInt(1, Integer.parseInt(r1.getId()));
			ps.setInt(2, Integer.parseInt(r2.getId()));
			ps.executeUpdate();
			ps.close();
		} catch (Exception ex) {
			throw new PersistenceException("删除多对多关系时出错", ex);
		}
	}

	/**
	 * 建立两条记录（records的前两项）之间的关系，已存在时不重复建立
	 */
	public static void create(List records, String creatorNum, String creatorName) {
		if (records == null || records.size() < 2) {
			throw new PersistenceException("多对多关系需要两条记录");
		}
		Record r1 = (Record) records.get(0);
		Record r2 = (Record) records.get(1);
		if (r1.getForm().getTableId().equals(r2.getForm().getTableId())) {
			throw new PersistenceException("不能在同一表单的记录之间建立多对多关系");
		}
		if (isRelated(r1, r2)) {
			return;
		}
		String table = table(r1, r2, true);
		try {
			List<String> columns = QueryRecordSqlBuilder.columnNames(table);
			boolean hasCreator = false;
			for (String c : columns == null ? new ArrayList<String>() : columns) {
				hasCreator = hasCreator || "CREATORNUM".equalsIgnoreCase(c);
			}
			String sql = "INSERT INTO " + table + " (" + idName(r1) + "," + idName(r2)
					+ (hasCreator ? ",CREATED,CREATORNUM,CREATORNAME) VALUES (?,?,?,?,?)" : ") VALUES (?,?)");
			PreparedStatement ps = TransactionContext.getConnection().prepareStatement(sql);
			ps.setInt(1, Integer.parseInt(r1.getId()));
			ps.setInt(2, Integer.parseInt(r2.getId()));
			if (hasCreator) {
				ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				ps.setString(4, creatorNum);
				ps.setString(5, creatorName);
			}
			ps.executeUpdate();
			ps.close();
		} catch (Exception ex) {
			throw new PersistenceException("创建多对多关系时出错", ex);
		}
	}

	/**
	 * 两个表单之间的关系表名：TABa_TABb 或 TABb_TABa（都不存在时为后者）
	 */
	public static String relationTableName(String tableId1, String tableId2) {
		String name = TableConstants.tableName(tableId1) + "_" + TableConstants.tableName(tableId2);
		if (QueryRecordSqlBuilder.columnNames(name) != null) {
			return name;
		}
		return TableConstants.tableName(tableId2) + "_" + TableConstants.tableName(tableId1);
	}

	private static String idName(Record r) {
		return M2MUtils.getIDName(r.getForm().getTableId());
	}

	/**
	 * 关系表名，create为true时关系表不存在则创建
	 */
	private static String table(Record r1, Record r2, boolean create) {
		String table = relationTableName(r1.getForm().getTableId(), r2.getForm().getTableId());
		if (QueryRecordSqlBuilder.columnNames(table) != null) {
			return table;
		}
		if (!create) {
			return null;
		}
		try {
			Connection con = TransactionContext.getConnection();
			Statement st = con.createStatement();
			st.executeUpdate("CREATE TABLE " + table + " (" + idName(r1) + " INTEGER NOT NULL, " + idName(r2) + " INTEGER NOT NULL, "
					+ "CREATED TIMESTAMP, CREATORNUM VARCHAR(128), CREATORNAME VARCHAR(256))");
			st.close();
		} catch (Exception ex) {
			throw new PersistenceException("创建多对多关系表时出错", ex);
		}
		return table;
	}
}
