/*
 * Walks the metadata of the embedded magicflu database and runs Derby's table import for each base
 * table in schema APP except FORM, loading a data file named after that table.
 */
package com.ixsatec.platform.util.tool;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

public class ImportTables {
	public static void main(String[] args){
		try{
			System.setProperty( "derby.system.home", System.getProperty("derby.system.home", "c:/derby") );
			Connection c=DriverManager.getConnection("jdbc:derby:magicflu;create=true");
			DatabaseMetaData md=c.getMetaData();
			ResultSet rs=md.getTables(null, null, "%", null);
			Statement st=c.createStatement();
			while(rs.next()){
				// Columns 2, 3 and 4 of getTables are the schema, table name and table type.
				String schemaName=rs.getString(2);
				String tableName=rs.getString(3);
				String tableType=rs.getString(4);
				// FORM is skipped because ImportFormTable loads it separately with its own
				// placeholder handling.
				if("APP".equals(schemaName)&&"TABLE".equals(tableType)&&!"FORM".equals(tableName)){
					// The final 0 makes Derby add imported rows to existing ones instead of
					// replacing them.
					st.executeUpdate("CALL SYSCS_UTIL.SYSCS_IMPORT_TABLE ('APP', '"+tableName+"', 'c:/derby/data/"+tableName+".dat', null, null, 'utf-8', 0)");
					System.out.println("Import: "+schemaName+"."+tableName);
				}
			}
			st.close();
			c.close();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
}
