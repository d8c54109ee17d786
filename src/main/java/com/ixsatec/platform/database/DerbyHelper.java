package com.ixsatec.platform.database;

import au.com.bytecode.opencsv.CSVReader;

import com.ixsatec.platform.model.exception.UnknownException;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.derby.tools.ij;

public class DerbyHelper {

	private final static String driver = "org.apache.derby.jdbc.EmbeddedDriver";
	private final static String dbName = ConnectionFactory.getDatabaseName();
	private final static String connectionURL = "jdbc:derby:" + dbName
			+ ";create=true";

	public static void start() {
		try {
			System.setProperty("derby.system.home", SystemConfig.getInstance()
					.getProperty("derby.system.home"));
			System.out.println(driver + " loaded. ");
		} catch (Exception e) {
			System.err.print("ClassNotFoundException: ");
			System.err.println(e.getMessage());
			System.out
					.println("\n    >>> Please check your CLASSPATH variable   <<<\n");
		}
	}

	public static void shutdown() {
		boolean gotSQLExc = false;

		try {
			DriverManager.getConnection("jdbc:derby:;shutdown=true");
		} catch (SQLException se) {
			if (se.getSQLState().equals("XJ015")) {
				gotSQLExc = true;
			}
		}

		if (!gotSQLExc) {
			System.out.println("Database did not shut down normally");
		} else {
			System.out.println("Database shut down normally");
		}
	}

	public static void init() {

		Connection conn = null;
		String path = SystemConfig.getInstance().getProperty(
				"derby.system.home");

		try {
			conn = DriverManager.getConnection(connectionURL);
			conn.close();

			conn = ConnectionFactory.getInstance().getConnection();
			System.out.println("Connected to database " + dbName);

			Statement s = conn.createStatement();
			ResultSet rs = s.executeQuery("select * from form");

			rs.next();

			rs.close();
			s.close();
			setupBackupDatabase();
			upgrade();

		} catch (SQLException ex) {

			if (ex.getSQLState().equals("42X05")) {
				executeScript(path + "/scripts/schema.sql", conn);
			} else {
				throw new UnknownException("DerbyHelper.init", ex);
			}

		} finally {
			closeConnection(conn);
		}

	}
	
	public static void upgrade(){
		Connection conn = null;
		String path = SystemConfig.getInstance().getProperty(
				"derby.system.home");

		try {
			conn = ConnectionFactory.getInstance().getConnection();

			Statement s = conn.createStatement();
			ResultSet rs = s.executeQuery("select * from formacl");

			rs.next();

			rs.close();
			s.close();
			
		} catch (SQLException ex) {
			
			executeScript(path + "/scripts/upgradeschema.sql", conn);
			
		} finally {
			closeConnection(conn);
		}
	}

	public static void setupBackupDatabase() {
		Connection conn = null;
		String path = SystemConfig.getInstance().getProperty(
				"derby.system.home");

		try {
			conn = DriverManager.getConnection("jdbc:derby:backup;create=true");

			Statement s = conn.createStatement();
			ResultSet rs = s.executeQuery("select * from backupfile");

			rs.next();

		} catch (SQLException ex) {

			if (ex.getSQLState().equals("42X05")) {
				executeScript(path + "/scripts/backupschema.sql", conn);
			}

		} finally {
			closeConnection(conn);
		}

	}

	private static void loadData(Connection conn, String path) {

		try {
			for (File csv : new File(path).listFiles()) {

				CSVReader cr = new CSVReader(new InputStreamReader(
						new FileInputStream(csv), "UTF-8"));

				String[] line = cr.readNext();
			}
		} catch (Exception e) {
		}

	}

	private static void executeScript(String scriptPath, Connection conn) {
		try {
			conn.setAutoCommit(false);

			ij.runScript(conn, new FileInputStream(scriptPath),
					"UTF-8", System.out, "UTF-8");

			conn.commit();

		} catch (Exception ex) {
			rollback(conn);
			throw new UnknownException("DerbyHelper.closeConnection", ex);
		}
	}

	private static void closeConnection(Connection con) {
		try {
			if (con != null) {
				con.close();
			}
		} catch (SQLException ex) {
			throw new UnknownException("DerbyHelper.closeConnection", ex);
		}
	}

	private static void rollback(Connection con) {
		try {
			con.rollback();
		} catch (SQLException ex) {
			throw new UnknownException("DerbyHelper.closeConnection", ex);
		}
	}

	private static String loadScript(String path) {
		try {
			FileInputStream fis = new FileInputStream(path);
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			StringBuffer sb = new StringBuffer();

			String line = br.readLine();
			while (line != null) {
				sb.append(line);
				line = br.readLine();
			}

			return sb.toString();
		} catch (IOException ex) {
			throw new UnknownException("DerbyHelper.loadScript", ex);
		}

	}
}
