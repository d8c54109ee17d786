package com.ixsatec.platform.ext.form.trigger.exec;

import com.ixsatec.platform.database.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

/**
 * 保存回写公式执行日志；使用单独的连接，记录保存失败回滚时日志仍然保留
 */
public class LogPersister {

	public static void create(LogInfo info) {
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = ConnectionFactory.getInstance().getConnection();
			ps = con.prepareStatement("INSERT INTO triggerlog (formlabel, spaceid, triggerlabel, content, created, creatorname, creatornum) VALUES (?,?,?,?,?,?,?)");
			ps.setString(1, cut(info.getFormLabel(), 128, ""));
			ps.setString(2, cut(info.getSpaceId(), 128, ""));
			ps.setString(3, cut(info.getTriggerLabel(), 256, ""));
			ps.setString(4, cut(info.getContent(), 512, null));
			ps.setTimestamp(5, info.getCreated() == null ? new Timestamp(System.currentTimeMillis()) : info.getCreated());
			ps.setString(6, cut(info.getCreatorName(), 200, "系统"));
			ps.setString(7, cut(info.getCreatorNum(), 200, "system"));
			ps.executeUpdate();
			if (!con.getAutoCommit()) {
				con.commit();
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (Exception ex) {
			}
			if (con != null) {
				ConnectionFactory.getInstance().close(con);
			}
		}
	}

	private static String cut(String s, int max, String defaultValue) {
		if (s == null) {
			return defaultValue;
		}
		return s.length() > max ? s.substring(0, max) : s;
	}
}
