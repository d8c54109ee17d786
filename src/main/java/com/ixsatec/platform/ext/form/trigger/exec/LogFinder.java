package com.ixsatec.platform.ext.form.trigger.exec;

import com.ixsatec.platform.ext.form.trigger.context.XmlNodes;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.TransactionContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 查询空间的回写公式执行日志。
 * 查询参数：start、limit（缺省 0、20，-1 为全部）、formLabel、triggerLabel（包含该文字）、
 * op：enable 开始记录日志、disable 停止记录、clear 清空日志（先执行操作再返回日志）。
 * 结果：&lt;feed&gt;&lt;enabled&gt;true|false&lt;/enabled&gt;&lt;totalCount/&gt;&lt;entry&gt;&lt;id/&gt;&lt;formLabel/&gt;&lt;triggerLabel/&gt;
 * &lt;content/&gt;&lt;created/&gt;&lt;creatorName/&gt;&lt;creatorNum/&gt;&lt;/entry&gt;…&lt;/feed&gt;，最新的在前
 */
public class LogFinder {

	public String find(URIInstance inst) {
		String spaceId = inst.getString("spaceId");
		String op = inst.getString("op");
		if ("enable".equals(op)) {
			Logger.enable(spaceId);
		} else if ("disable".equals(op)) {
			Logger.disable(spaceId);
		} else if ("clear".equals(op)) {
			Logger.clear(spaceId);
		}
		int start = 0;
		int limit = 20;
		try {
			Integer s = inst.getInteger("start");
			if (s != null) {
				start = s;
			}
			Integer l = inst.getInteger("limit");
			if (l != null) {
				limit = l;
			}
		} catch (Exception ex) {
		}
		StringBuffer where = new StringBuffer(" WHERE spaceid=?");
		List<Object> params = new ArrayList<Object>();
		params.add(spaceId == null ? "" : spaceId);
		String formLabel = inst.getString("formLabel");
		if (formLabel != null && formLabel.length() > 0) {
			where.append(" AND formlabel LIKE ?");
			params.add("%" + formLabel + "%");
		}
		String triggerLabel = inst.getString("triggerLabel");
		if (triggerLabel != null && triggerLabel.length() > 0) {
			where.append(" AND triggerlabel LIKE ?");
			params.add("%" + triggerLabel + "%");
		}
		StringBuffer sb = new StringBuffer("<feed>");
		sb.append("<enabled>" + Logger.isEnable(spaceId) + "</enabled>");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Connection con = TransactionContext.getConnection();
			PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM triggerlog" + where);
			bind(ps, params);
			ResultSet rs = ps.executeQuery();
			int total = rs.next() ? rs.getInt(1) : 0;
			rs.close();
			ps.close();
			sb.append("<totalCount>" + total + "</totalCount>");
			ps = con.prepareStatement("SELECT id, formlabel, triggerlabel, content, created, creatorname, creatornum FROM triggerlog" + where + " ORDER BY id DESC");
			bind(ps, params);
			rs = ps.executeQuery();
			int index = 0;
			while (rs.next()) {
				if (index++ < start) {
					continue;
				}
				if (limit >= 0 && index > start + limit) {
					break;
				}
				Timestamp created = rs.getTimestamp(5);
				sb.append("<entry>");
				sb.append("<id>" + rs.getInt(1) + "</id>");
				sb.append("<formLabel>" + XmlNodes.escape(rs.getString(2)) + "</formLabel>");
				sb.append("<triggerLabel>" + XmlNodes.escape(rs.getString(3)) + "</triggerLabel>");
				sb.append("<content>" + XmlNodes.escape(rs.getString(4)) + "</content>");
				sb.append("<created>" + (created == null ? "" : sdf.format(created)) + "</created>");
				sb.append("<creatorName>" + XmlNodes.escape(rs.getString(6)) + "</creatorName>");
				sb.append("<creatorNum>" + XmlNodes.escape(rs.getString(7)) + "</creatorNum>");
				sb.append("</entry>");
			}
			rs.close();
			ps.close();
		} catch (Exception ex) {
			throw new RuntimeException("查询回写公式日志时出现异常", ex);
		} finally {
			TransactionContext.close();
		}
		sb.append("</feed>");
		return sb.toString();
	}

	private static void bind(PreparedStatement ps, List<Object> params) throws Exception {
		for (int i = 0; i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
	}
}
