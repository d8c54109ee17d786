/*
 * Drops every table that JDBC metadata reports with a name starting with "T_", the prefix
 * SelectorManager gives its temporary tables. It uses the thread's connection from
 * TransactionContext and closes it afterward. Any failure is printed and stops the loop, leaving
 * the remaining tables in place.
 */
package com.ixsatec.platform.runtime;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;

public class TempTableCleaner {
	public static void cleanTempTables()  {
		try {
			System.out.println("Clean Temporary Tables");
			Connection c = TransactionContext.getConnection();
			DatabaseMetaData md = c.getMetaData();
			// Null catalog, schema and types with "%" list tables of every schema and type visible
			// to this connection.
			ResultSet rs = md.getTables(null, null, "%", null);
			Statement st = c.createStatement();
			while(rs.next()) {
				// Column 3 of the getTables result is TABLE_NAME; the prefix match is
				// case-sensitive.
				String tableName = rs.getString(3);
				if(tableName.startsWith("T_")) {
					st.executeUpdate("DROP TABLE " + tableName);
				}
			}
			st.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		finally {
			TransactionContext.close();
		}
	}
}
