/*
 * Opens the embedded Derby database magicflu, creating it if absent, and runs the constraints SQL
 * script through Derby's ij tool with UTF-8 input and output; any failure is only printed.
 */
package com.ixsatec.platform.util.tool;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.derby.tools.ij;

public class AfterImportTables {
	public static void main(String[] args){
		try{
			// A derby.system.home given on the command line wins; the fixed default applies only
			// when it is unset.
			System.setProperty( "derby.system.home", System.getProperty("derby.system.home", "c:/derby") );
			Connection c=DriverManager.getConnection("jdbc:derby:magicflu;create=true");
			ij.runScript(c, new FileInputStream("c:/derby/constraints.sql"), "UTF-8", System.out, "UTF-8");
			c.close();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
