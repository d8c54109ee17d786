/*
 * Keeps one DdlUtils model of the "backup" schema and one platform, and offers helpers to open an
 * embedded Derby connection named backup, run paged queries and close connections. Both are static
 * and shared by all callers. The model is read lazily by getBackupDatabaseModel, so that call must
 * come before fetch, which passes the cached model and would otherwise pass null.
 */
package com.ixsatec.platform.ext.backup;

import com.ixsatec.platform.database.ConnectionFactory;
import com.ixsatec.platform.database.PlatformSupport;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.model.exception.UnknownException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.model.Database;

public class BackupDatabaseModel {
	
	private static Database database;
	
	/**
	 * Built once at class load from the configured database type, not from any connection passed
	 * in later.
	 */
	private static Platform platform = PlatformFactory.createNewPlatformInstance(ConnectionFactory.getDatabaseType());
	
	public synchronized static Database getBackupDatabaseModel(Connection con){
		if(database == null){
			// Read only on the first call; later calls return the cached model whatever connection
			// they pass.
			database = platform.readModelFromDatabase(con, "backup");
		}
		return database;
	}
	
	public static Connection createConnection(){
		Connection conn = null;
		try {
	        conn = DriverManager.getConnection( "jdbc:derby:backup;create=true");
		}catch(Exception ex) { ex.printStackTrace(); }
		return conn;
	 }
	
	public synchronized static List fetch(String sql, Collection parameters, int start, int limit, Connection con){
		try{
			// The end index is start - 1 + limit, so start 1 with limit 20 gives 20, and start 21
			// with limit 20 gives 40.
			List list = PlatformSupport.fetch(platform, con, database, sql, parameters, null, start, start - 1 + limit);
			return list;
		} catch(Exception ex){
			throw new PersistenceException("BackupDatabaseModel.fetch", ex);
		}
	}
	
	public static void close(Connection con){
		try{
		    // Null or already closed connections are skipped without error.
		    if (con != null && !con.isClosed()){
		    	con.close();
		    }
		}catch(SQLException ex){
			throw new UnknownException("BackupDatabaseModel.close", ex);
		}
	}
}
