package com.ixsatec.platform.database;

import com.ixsatec.platform.ext.backup.SystemLock;
import com.ixsatec.platform.model.exception.UnknownException;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import org.apache.derby.jdbc.EmbeddedConnectionPoolDataSource40;

/**
 * 连接池类
 * 负责从连接池中获取连接。
 *  
 */
public class ConnectionFactory {
	private static ConnectionFactory cf;
	private static DataSource mds = null; // 连接池

	private static AtomicBoolean DERBYPWDSET = new AtomicBoolean(false); //Derby密码是否设置

	private ConnectionFactory() {
		reset();
	}

	public static void reset() {
		//初始化连接池
		try {
			mds = new EmbeddedConnectionPoolDataSource40();
			((EmbeddedConnectionPoolDataSource40) mds)
					.setDatabaseName(getDatabaseName());
			((EmbeddedConnectionPoolDataSource40) mds).setUser("app");
			if (SystemConfig.getInstance().getProperty("adminPassword").trim()
									.length() > 0)
				DERBYPWDSET.set(true);
			((EmbeddedConnectionPoolDataSource40) mds)
					.setPassword(SystemConfig.getInstance().getProperty(
							"adminPassword"));
			((EmbeddedConnectionPoolDataSource40) mds)
					.setConnectionAttributes("encryptedPassword=true");
			Connection con = mds.getConnection();
			con.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException("ConnectionFactory初始化失败");
		}
	}

	public static boolean isDerbyPasswordSet() {
		return DERBYPWDSET.get();
	}

	public static ConnectionFactory getInstance() {
		if (cf == null)
			cf = new ConnectionFactory();
		return cf;
	}

	/**
	 * 从连接池获取连接
	 * @return Connection
	 */
	public Connection getConnection() {
		try {
			if (SystemLock.isRestoring()) {
				String databaseType = SystemConfig.getInstance().getProperty(
										"databaseType");
				if ("Derby".equals(databaseType)
												|| databaseType == null
												|| databaseType.trim()
																.length() == 0)
					throw new RuntimeException("系统正在备份或还原数据库");
			}
			Connection con = mds.getConnection();
			return con;
		} catch (SQLException ex) {
			throw new UnknownException("ConnectionFactory.getConnection", ex);
		}
	}

	/**
	 * 将连接放回连接池
	 * @param con Connection
	 */
	public void close(Connection con) {
		try {
			if (con != null && !con.isClosed())
				con.close();
		} catch (SQLException ex) {
			throw new UnknownException("ConnectionFactory.close", ex);
		}
	}

	/**
	 * 关闭Statement
	 */
	public void closeStatement(Statement s) {
		try {
			if (s != null)
				s.close();
		} catch (SQLException ex) {
			throw new UnknownException("ConnectionFactory.closeStatement", ex);
		}
	}

	public DataSource getDataSource() {
		return mds;
	}

	public static String getDatabaseType() {
		String databaseType = SystemConfig.getInstance().getProperty(
								"databaseType");
		if (databaseType == null)
			return "Derby";
		return databaseType;
	}

	public static String getDatabaseName() {
		if ("Derby".equals(getDatabaseType()))
			return "magicflu";
		else if ("Oracle".equals(getDatabaseType()))
			return SystemConfig.getInstance().getProperty("oracle.databaseName");
		return SystemConfig.getInstance().getProperty("mssql.databaseName");
	}
}
