/*
 * Times one Derby query from the command line. It points Derby's system home at the configured
 * directory, opens the embedded database by name, runs a LIKE search ordered by update time, steps
 * through at most ten rows and prints the elapsed milliseconds.
 */
package com.ixsatec.platform.database;

import com.ixsatec.platform.model.exception.UnknownException;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class TestQuery {

	public static void main(String[]args) {
    	try {
			// This must be set before the first connection, because embedded Derby reads its home
			// directory when it boots.
			System.setProperty("derby.system.home",SystemConfig.getInstance().getProperty("derby.system.home"));
	        Connection conn = DriverManager.getConnection("jdbc:derby:magicflu");
	        String sql = "select * from tab37 where  col_xingming like '%张三%' order by updated desc";
	        long start = System.currentTimeMillis();
	        PreparedStatement pst = conn.prepareStatement(sql);
	        ResultSet rs = pst.executeQuery();
	        int counter = 0;
	        // next() is called before the counter test, so the body runs at most ten times
	        // (counter 0 to 9), while the cursor may move to an eleventh row.
	        while(rs.next() && counter ++ < 10) {
	         rs.getInt(1);
	        }
	        System.out.println(System.currentTimeMillis() - start);
		} catch (Exception ex) {
			throw new UnknownException("DerbyHelper.closeConnection", ex);
		}
    }
}
