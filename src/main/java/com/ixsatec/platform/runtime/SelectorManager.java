/*
 * Turns a comma-separated selector string into a temporary database table of ids, and drops such a
 * table again by name. createSelector takes the thread's connection from TransactionContext and
 * builds a one-column INTEGER primary-key table with a random "T_" name. In one transaction it
 * inserts each id after the first and returns the table name, which is what dropSelector expects.
 * Both methods close the thread's connection in finally, so callers get a fresh one on their next
 * TransactionContext call.
 */
package com.ixsatec.platform.runtime;

import com.ixsatec.platform.database.DatabaseModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.Random;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Table;

public class SelectorManager {
	public static final String SELECTOR = "selector";
	
	public static String createSelector(String selector) {
		try {
			Connection con = TransactionContext.getConnection();
			TransactionContext.begin();
			// Math.abs(Integer.MIN_VALUE) stays negative, so the name can contain a minus sign.
			// For example -2147483648 gives "T_-2147483648", which the next line turns into
			// "T_2147483648".
			String tempTableName = "T_" + Math.abs(new Random().nextInt());
			tempTableName = tempTableName.replaceAll("-", "");
			Table tab = new Table();
			tab.setName(tempTableName);
			Column col = new Column();
			col.setName("ID");
			col.setTypeCode(Types.INTEGER);
			col.setSize("1024");
			// As the primary key, a duplicate id in the selector makes an insert fail, which rolls
			// back and throws.
			col.setPrimaryKey(true);
			tab.addColumn(col);
			
			DatabaseModel.getInstance().createTable(tab, con);
			
			PreparedStatement st = con.prepareStatement("INSERT INTO " + tempTableName + " VALUES(?)");
			// For "x,3, 7" the loop inserts 3 and 7; the trim handles the space. A non-numeric id
			// after the first throws NumberFormatException and takes the rollback path.
			String[] ids = selector.split(",");
			// the first element of the selector is not an id
			for (int i = 1; i < ids.length; i++) {
				st.setLong(1, Long.parseLong(ids[i].trim()));
				st.executeUpdate();
			}
			st.close();
			TransactionContext.commit();
			return tempTableName;
		}
		catch (Exception ex) {
			TransactionContext.rollback();
			throw new RuntimeException(ex);
		}
		finally {
			TransactionContext.close();
		}
	}
	
	/**
	 * A null name is ignored, and a failure to drop is only printed, not thrown. Either way the
	 * thread's connection is closed.
	 */
	public static void dropSelector(String selector) {
		try {
			if(selector != null) {
				Connection con = TransactionContext.getConnection();
				DatabaseModel.getInstance().dropTable(selector, con);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		finally {
			TransactionContext.close();
		}
	}
}
