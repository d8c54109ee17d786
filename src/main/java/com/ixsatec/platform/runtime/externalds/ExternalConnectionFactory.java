/*
 * Builds JDBC data sources for external databases whose settings are stored as rows in the
 * EXTERNALDS table of the platform's own database. getDataSource loads the row by id through
 * DdlUtils, reads its columns with getValue and, for MsSql rows only, configures a SQL Server data
 * source. getConnection opens a connection from that data source, and close releases it.
 */
package com.ixsatec.platform.runtime.externalds;

import com.microsoft.sqlserver.jdbc.SQLServerDataSource;
import com.ixsatec.platform.database.ConnectionFactory;
import com.ixsatec.platform.database.DatabaseModel;
import com.ixsatec.platform.model.exception.UnknownException;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.beanutils.DynaBean;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.model.Database;

public class ExternalConnectionFactory
{
	/**
	 * get the external connection by the param
	 * @param id
	 * @return
	 * @throws SQLException
	 */
	public static Connection getConnection(String id) throws SQLException
	{
		return getDataSource(id).getConnection();
	}
	
	/**
	 * get the external datasource
	 * @param id
	 * @return
	 */
	public static DataSource getDataSource(String id)
	{
		Platform platform = PlatformFactory.createNewPlatformInstance(ConnectionFactory.getInstance().getDataSource());
		Database database = DatabaseModel.getInstance().getModel();
       	
		List<String> params = new ArrayList<String>();
		params.add(id);
		
		// Only the first row is used; an id with no matching row makes get(0) throw
		// IndexOutOfBoundsException.
		List result = platform.fetch(database, "SELECT * FROM EXTERNALDS WHERE ID=?", params);
		DynaBean record = (DynaBean)result.get(0);
		
		if("MsSql".equals(getValue(record, "col_databasetype")))
		{
			SQLServerDataSource ds = new SQLServerDataSource();
			ds.setUser((String)getValue(record, "col_username"));
			ds.setPassword((String)getValue(record, "col_password"));
			ds.setServerName((String)getValue(record, "col_serveraddr"));
			// The port is stored as a string and parsed here, so a non-numeric value throws
			// NumberFormatException.
			ds.setPortNumber(Integer.parseInt((String)getValue(record, "col_serverport")));
			ds.setDatabaseName((String)getValue(record, "col_databasename"));
			return ds;
		}
		else if("Derby".equals(record.get("col_databasetype")))
		{
			throw new RuntimeException("Not Implemented!");
		}
		else if("Oracle".equals(record.get("col_databasetype")))
		{
			throw new RuntimeException("Not Implemented!");
		}
		
		// Any database type value other than the three checked above ends in this exception as
		// well.
		throw new RuntimeException("Not Implemented!");
	}
	
	public static Object getValue(DynaBean record, String name)
	{
		// Column-name case follows the platform's own database type: lower case when it is MsSql,
		// upper case otherwise, so col_username becomes COL_USERNAME.
		if("MsSql".equals(SystemConfig.getInstance().getProperty("databaseType")))
		{
			return record.get(name.toLowerCase());
		}
		else
		{
			return record.get(name.toUpperCase());
		} 
	}
	
	/**
	 * close the connection
	 * @param con
	 */
	public static void close(Connection con)
	{
		try
		{
			if(con != null && !con.isClosed())
			{
				con.close();
			}	
		}
		catch(SQLException ex)
		{
			// A SQLException raised while closing is rethrown, wrapped in an UnknownException.
			throw new UnknownException("ExternalConnectionFactory.close", ex);
		}
	}
}
