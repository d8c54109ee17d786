package com.ixsatec.platform.database;

import com.ixsatec.platform.model.exception.UnknownException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.derby.jdbc.EmbeddedConnectionPoolDataSource40;

public class ConnectionFactory {

	private static ConnectionFactory cf = null;
	private static EmbeddedConnectionPoolDataSource40 mds = null;

	public static String DATABASE_NAME = "magicflu";

	private ConnectionFactory() {
		mds = new EmbeddedConnectionPoolDataSource40();
		mds.setDatabaseName(DATABASE_NAME);
	}

	public static void reset() {
		mds = new EmbeddedConnectionPoolDataSource40();
		mds.setDatabaseName(DATABASE_NAME);
	}

	public static ConnectionFactory getInstance() {
		if (cf == null) {
			cf = new ConnectionFactory();
		}
		return cf;
	}

	public Connection getConnection() {
		try {
			Connection con = mds.getConnection();
			return con;
		} catch (SQLException ex) {
			throw new UnknownException("ConnectionFactory.getConnection", ex);
		}
	}

	public void close(Connection con) {
		try {
			if (con != null && con.isClosed() == false) {
				con.close();
			}
		} catch (SQLException ex) {
			throw new UnknownException("ConnectionFactory.close", ex);
		}
	}

	public DataSource getDataSource() {
		return mds;
	}

	public static String getDatabaseType() {
		return "Derby";
	}

	public static String getDatabaseName() {
		return DATABASE_NAME;
	}

}
