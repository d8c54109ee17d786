/*
 * Derives join-table and id-column names for many-to-many links from table ids.
 */
package com.ixsatec.platform.ext.form.relation.manytomany;

import com.ixsatec.platform.database.DatabaseModel;
import com.ixsatec.platform.ext.form.table.TableConstants;

public class M2MUtils {
	public static String getRelationTableName(String tableId1, String tableId2) {

		String tabName1 = TableConstants.tableName(tableId1);
		String tabName2 = TableConstants.tableName(tableId2);
		String rname = tabName1 + "_" + tabName2;

		// Uses "A_B" when that table exists; otherwise returns "B_A" without checking that it
		// exists.
		if (DatabaseModel.getInstance().getTable(rname) == null) {

			rname = tabName2 + "_" + tabName1;
			return rname;
		}
		return rname;
	}

	public static String getIDName(String tableId) {
		String tabName = TableConstants.tableName(tableId);
		// Example: a table named ORDERS gives ORDERS_ID.
		return tabName + "_" + "ID";
	}

}
