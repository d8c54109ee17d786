/*
 * Lets Quartz draw its database connections from the platform ConnectionFactory.
 */
package com.ixsatec.platform.ext.form.report;

import com.ixsatec.platform.database.ConnectionFactory;

import java.sql.Connection;
import java.sql.SQLException;

import org.quartz.utils.ConnectionProvider;

public class TimeTriggerConnectionProvider implements ConnectionProvider {

	public Connection getConnection() throws SQLException {
		return ConnectionFactory.getInstance().getConnection();
	}

	/**
	 * Does nothing, so stopping Quartz leaves the ConnectionFactory's resources as they are.
	 */
	public void shutdown() throws SQLException {
		
	}
	
	
}
