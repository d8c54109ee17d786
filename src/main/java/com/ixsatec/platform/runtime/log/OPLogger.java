package com.ixsatec.platform.runtime.log;

import com.ixsatec.platform.database.ConnectionFactory;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.TransactionContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

/**
 * 操作日志：记录登录、导入、导出、批量修改和删除等操作到oplog表，出错时不影响操作本身
 */
public class OPLogger {

	public static void log(String ip, String spaceId, String formId, String opType, String content, Object extra) {
		Connection con = null;
		try {
			con = ConnectionFactory.getInstance().getConnection();
			SecurityContext sc = TransactionContext.getSecurityContext();
			String name = sc == null ? "system" : sc.getUserName();
			String num = sc == null ? "system" : sc.getAuthorityId();
			PreparedStatement ps = con.prepareStatement("INSERT INTO oplog (ip, optype, formlabel, spacelabel, content, created, creatorname, creatornum) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
			ps.setString(1, ip);
			ps.setString(2, opType);
			ps.setString(3, label(con, "form", formId));
			ps.setString(4, label(con, "workspace", spaceId));
			ps.setString(5, content != null && content.length() > 512 ? content.substring(0, 512) : content);
			ps.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
			ps.setString(7, name == null ? "system" : name);
			ps.setString(8, num == null ? "system" : num);
			ps.executeUpdate();
			ps.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				ConnectionFactory.getInstance().close(con);
			} catch (Exception ex) {
			}
		}
	}

	private static String label(Connection con, String table, String id) throws Exception {
		if (id == null)
			return null;
		PreparedStatement ps = con.prepareStatement("SELECT col_label FROM " + table + " WHERE id = ?");
		ps.setString(1, id);
		ResultSet rs = ps.executeQuery();
		String label = rs.next() ? rs.getString(1) : null;
		ps.close();
		//已删除（如删除空间后记录）时记下其id
		return label == null ? id : label;
	}
}
