package com.ixsatec.platform.ext.form.table;

/**
 * 表单数据表相关的辅助方法
 */
public class TableHelper {

	/**
	 * 表单的物理表名，与TableConstants.tableName相同
	 */
	public static String tableName(String tableId) {
		return TableConstants.tableName(tableId);
	}
}
