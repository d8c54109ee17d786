/*
 * Exports every row of the FORM table from the embedded magicflu database into a delimited data
 * file, which ImportFormTable later reads back.
 */
package com.ixsatec.platform.util.tool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

public class ExportFormTable {
	public static void main(String[] args){
		try{
			System.setProperty( "derby.system.home", System.getProperty("derby.system.home", "c:/derby") );
			Connection c=DriverManager.getConnection("jdbc:derby:magicflu;create=true");
			Statement st=c.createStatement();
			// Derby's default comma and double-quote delimiters apply, which the importer reads as
			// Excel-style CSV; col_tableid sits at index 8 and rows come in ascending col_tableid
			// order, both of which ImportFormTable depends on.
			st.executeUpdate("CALL SYSCS_UTIL.SYSCS_EXPORT_QUERY('select id, created, updated, col_name, col_label, col_desc, col_content, col_xmlschema, col_tableid, col_version, col_anonymous, col_priviledge, col_lock, creatornum, creatorname, updatornum, updatorname, col_workspaceid, col_acllevel, col_public, col_classid, col_productid from form order by col_tableid', 'c:/derby/data/FORM.dat', null, null, null)");
			System.out.println("Export: APP.FORM");
			st.close();
			c.close();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
