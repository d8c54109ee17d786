package com.ixsatec.platform.ext.form.relation.record;

import com.ixsatec.platform.database.ConnectionFactory;
import com.ixsatec.platform.database.DatabaseModel;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.trigger.process.HasPreChecker;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * 临时表操作。临时表以“T_”开头，系统启动时由TempTableCleaner全部删除。
 */
public class TempTableOperator {

	private static final Pattern TEMP_TABLE = Pattern.compile("T_[A-Za-z0-9_]+");

	/**
	 * 新的临时表名（不超过30个字符）
	 */
	private static String newTableName() {
		String uuid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		return "T_" + uuid.substring(0, 28);
	}

	private static String databaseType() {
		String type = SystemConfig.getInstance().getProperty("databaseType");
		return type == null ? "Derby" : type;
	}

	/**
	 * 为更新导入时执行触发器保存记录的原值：创建与表单数据表结构相同的空表；
	 * 表单没有前置处理时只保存记录ID。
	 */
	public static String createBlankForTrigger(Form form) {
		String tableName = newTableName();
		String sql;
		if (HasPreChecker.check(form)) {
			String type = databaseType();
			if ("MsSql".equals(type)) {
				sql = "SELECT * INTO " + tableName + " FROM " + form.getTableName() + " WHERE 1=0";
			} else if ("Derby".equals(type)) {
				sql = "CREATE TABLE " + tableName + " AS SELECT * FROM " + form.getTableName() + " WITH NO DATA";
			} else {
				sql = "CREATE TABLE " + tableName + " AS SELECT * FROM " + form.getTableName() + " WHERE 1=0";
			}
		} else {
			sql = "CREATE TABLE " + tableName + " (ID INTEGER)";
		}
		execute(sql);
		return tableName;
	}

	/**
	 * 为很长的IN条件创建一列（V）的值表，条件写作“IN (SELECT V FROM 表名)”
	 */
	public static String createForWhereIn(String[] values) {
		String tableName = newTableName();
		Connection con = null;
		try {
			con = ConnectionFactory.getInstance().getConnection();
			con.setAutoCommit(false);
			Statement st = con.createStatement();
			st.executeUpdate("CREATE TABLE " + tableName + " (V VARCHAR(256))");
			st.close();
			PreparedStatement ps = con.prepareStatement("INSERT INTO " + tableName + " (V) VALUES (?)");
			for (String value : values) {
				if (value == null || value.trim().length() == 0) {
					continue;
				}
				ps.setString(1, value.trim());
				ps.addBatch();
			}
			ps.executeBatch();
			ps.close();
			con.commit();
			return tableName;
		} catch (Exception ex) {
			try {
				if (con != null)
					con.rollback();
			} catch (Exception e) {
			}
			throw new PersistenceException("创建临时表时出错", ex);
		} finally {
			close(con);
		}
	}

	/**
	 * 删除临时表，不是临时表名或表不存在时什么也不做
	 */
	public static void drop(String tableName) {
		if (tableName == null || !TEMP_TABLE.matcher(tableName.trim()).matches()) {
			return;
		}
		try {
			execute("DROP TABLE " + tableName.trim());
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
		}
		try {
			DatabaseModel.getInstance().removeTableFromModel(tableName.trim());
		} catch (Exception ex) {
		}
	}

	private static void execute(String sql) {
		Connection con = null;
		try {
			con = ConnectionFactory.getInstance().getConnection();
			con.setAutoCommit(true);
			Statement st = con.createStatement();
			st.executeUpdate(sql);
			st.close();
		} catch (Exception ex) {
			throw new PersistenceException("临时表操作出错：" + sql, ex);
		} finally {
			close(con);
		}
	}

	private static void close(Connection con) {
		try {
			if (con != null) {
				con.setAutoCommit(true);
				ConnectionFactory.getInstance().close(con);
			}
		} catch (Exception ex) {
		}
	}
}
