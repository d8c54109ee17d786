/*
 * Reloads FORM rows from the exported data file into magicflu in file order, reading each CSV
 * record by position and binding it to a single reused insert statement. Before each real row it
 * inserts placeholder rows with ID 'TEMP', one for each col_tableid value skipped since the
 * previous row, and deletes all of them once every row has been inserted. Rows must be sorted by
 * ascending col_tableid, as ExportFormTable writes them.
 */
package com.ixsatec.platform.util.tool;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;

import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

public class ImportFormTable {
	public static void main(String[] args){
		try{
			// The Excel preference matches the comma and double-quote delimiters of the Derby
			// export.
			CsvListReader reader=new CsvListReader(new InputStreamReader(new FileInputStream("c:/derby/data/FORM.dat"),"UTF-8"), CsvPreference.EXCEL_PREFERENCE);
			System.setProperty( "derby.system.home", System.getProperty("derby.system.home", "c:/derby") );
			Connection c=DriverManager.getConnection("jdbc:derby:magicflu;create=true");
			String sql="INSERT INTO FORM(ID,CREATED,UPDATED,COL_NAME,COL_LABEL,COL_DESC,COL_CONTENT,COL_XMLSCHEMA,COL_VERSION,COL_ANONYMOUS,COL_PRIVILEDGE,COL_LOCK,CREATORNUM,CREATORNAME,UPDATORNUM,UPDATORNAME,COL_WORKSPACEID,COL_ACLLEVEL,COL_PUBLIC,COL_TABLEID,COL_CLASSID,COL_PRODUCTID) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			PreparedStatement pt=c.prepareStatement(sql);
			List<String> line=null;
			int counter=0;
			while((line=reader.read())!=null){
				// Index 8 is col_tableid in the export's column order; a non-numeric value throws
				// and ends the whole import.
				Integer tableId=Integer.parseInt(line.get(8));
				// Parameters 20 to 22 are bound once, before the placeholder loop, so placeholder
				// rows share this row's table, class and product values.
				pt.setString(20, line.get(8));
				pt.setString(21, line.get(20).length()==0?null:line.get(20));
				pt.setString(22, line.get(21).length()==0?"0":line.get(21));
				// Inserts tableId minus counter minus 1 placeholders: with counter 0 and tableId
				// 3, i takes 1 and 2, giving two TEMP rows before the real one; with tableId 4
				// next, none are added, and a repeated or smaller id also adds none.
				for(int i=1;i<tableId-counter;i++){
					pt.setString(1, "TEMP");
					pt.setTimestamp(2, Timestamp.valueOf(line.get(1)));
					pt.setTimestamp(3, Timestamp.valueOf(line.get(2)));
					pt.setString(4,line.get(3));
					pt.setString(5,line.get(4));
					pt.setString(6,line.get(5));
					pt.setString(7,line.get(6));
					pt.setString(8,line.get(7));
					pt.setInt(9, Integer.parseInt(line.get(9)));
					// Empty anonymous, privilege and lock fields become 0, while version, ACL
					// level and public must hold numbers or parsing fails.
					pt.setInt(10, Integer.parseInt(line.get(10).equals("")?"0":line.get(10)));
					pt.setInt(11, Integer.parseInt(line.get(11).equals("")?"0":line.get(11)));
					pt.setInt(12, Integer.parseInt(line.get(12).equals("")?"0":line.get(12)));
					pt.setString(13, line.get(13));
					pt.setString(14, line.get(14));
					pt.setString(15, line.get(15));
					pt.setString(16, line.get(16));
					pt.setString(17, line.get(17));
					pt.setInt(18, Integer.parseInt(line.get(18)));
					pt.setInt(19, Integer.parseInt(line.get(19)));
					pt.execute();
				}
				// The real row gets its exported ID; Timestamp.valueOf needs the JDBC timestamp
				// escape format.
				pt.setString(1, line.get(0));
				pt.setTimestamp(2, Timestamp.valueOf(line.get(1)));
				pt.setTimestamp(3, Timestamp.valueOf(line.get(2)));
				pt.setString(4,line.get(3));
				pt.setString(5,line.get(4));
				pt.setString(6,line.get(5));
				pt.setString(7,line.get(6));
				pt.setString(8,line.get(7));
				pt.setInt(9, Integer.parseInt(line.get(9)));
				pt.setInt(10, Integer.parseInt(line.get(10).equals("")?"0":line.get(10)));
				pt.setInt(11, Integer.parseInt(line.get(11).equals("")?"0":line.get(11)));
				pt.setInt(12, Integer.parseInt(line.get(12).equals("")?"0":line.get(12)));
				pt.setString(13, line.get(13));
				pt.setString(14, line.get(14));
				pt.setString(15, line.get(15));
				pt.setString(16, line.get(16));
				pt.setString(17, line.get(17));
				pt.setInt(18, Integer.parseInt(line.get(18)));
				pt.setInt(19, Integer.parseInt(line.get(19)));
				pt.execute();
				// Remembers the last inserted table id, so the next row only fills the gap above
				// it.
				counter=tableId;
			}
			pt.close();
			Statement st=c.createStatement();
			// Reached only after every row is read; an exception earlier leaves any TEMP rows that
			// were already inserted in place.
			st.executeUpdate("DELETE FROM FORM WHERE ID='TEMP'");
			st.close();
			c.close();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
