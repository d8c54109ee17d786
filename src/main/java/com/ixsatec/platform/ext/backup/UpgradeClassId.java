package com.ixsatec.platform.ext.backup;

import com.ixsatec.platform.runtime.TransactionContext;

import java.sql.Statement;

/**
 * 升级到5.6.5.0011：为新增的col_classid字段填值
 * 已有的表单和应用各自成为一个类别，类别ID即其自身的ID（复制、导入时沿用原类别ID）。
 * 在数据库升级的事务中运行，使用同一个连接，由升级过程提交。
 */
public class UpgradeClassId {

	public static void upgradeForm() {
		upgrade("form");
	}

	public static void upgradeAppTree() {
		upgrade("apptree");
	}

	private static void upgrade(String table) {
		Statement st = null;
		try {
			st = TransactionContext.getConnection().createStatement();
			st.executeUpdate("UPDATE " + table + " SET col_classid = id WHERE col_classid IS NULL");
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		} finally {
			try {
				if (st != null)
					st.close();
			} catch (Exception ex) {
			}
		}
	}
}
