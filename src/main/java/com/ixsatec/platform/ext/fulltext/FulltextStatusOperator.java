package com.ixsatec.platform.ext.fulltext;

import com.ixsatec.platform.database.ConnectionFactory;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 全文索引状态日志（表fulltextstatus）
 * 重建或删除一个表单的索引前登记，完成后删除；启动时仍存在的登记说明任务被中断，需要重做。
 * col_formid_alias为“表单ID_索引别名”，col_action：1 删除索引，2 重建索引
 */
public class FulltextStatusOperator {

	public static final int ACTION_DELETE = 1;

	public static final int ACTION_REBUILD = 2;

	/**
	 * 未完成的删除索引任务
	 */
	public List<String> selectAllDeleted() {
		return select(ACTION_DELETE);
	}

	/**
	 * 未完成的重建索引任务
	 */
	public List<String> selectAllUpdated() {
		return select(ACTION_REBUILD);
	}

	/**
	 * 登记一个任务，返回登记ID
	 */
	public String start(String formIdAlias, int action) {
		String sid = UUID.randomUUID().toString();
		execute("INSERT INTO fulltextstatus (id, col_formid_alias, col_action) VALUES (?, ?, ?)", sid, formIdAlias,
				Integer.valueOf(action));
		return sid;
	}

	/**
	 * 任务完成，删除登记
	 */
	public void finish(String sid) {
		execute("DELETE FROM fulltextstatus WHERE id = ?", sid);
	}

	/**
	 * 清除某个表单索引的全部登记
	 */
	public void reset(String formIdAlias) {
		execute("DELETE FROM fulltextstatus WHERE col_formid_alias = ?", formIdAlias);
	}

	/**
	 * 清除全部登记（重建全部索引时）
	 */
	public void clearAll() {
		execute("DELETE FROM fulltextstatus");
	}

	private List<String> select(int action) {
		List<String> list = new ArrayList<String>();
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = ConnectionFactory.getInstance().getConnection();
			ps = con.prepareStatement("SELECT DISTINCT col_formid_alias FROM fulltextstatus WHERE col_action = ?");
			ps.setInt(1, action);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				list.add(rs.getString(1));
			}
			rs.close();
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug())
				ex.printStackTrace();
		} finally {
			close(ps, con);
		}
		return list;
	}

	private void execute(String sql, Object... params) {
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = ConnectionFactory.getInstance().getConnection();
			if (!con.getAutoCommit())
				con.setAutoCommit(true);
			ps = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug())
				ex.printStackTrace();
		} finally {
			close(ps, con);
		}
	}

	private void close(PreparedStatement ps, Connection con) {
		try {
			if (ps != null)
				ps.close();
		} catch (Exception ex) {
		}
		if (con != null)
			ConnectionFactory.getInstance().close(con);
	}
}
