package com.ixsatec.platform.ext.form.trigger.process;

import com.ixsatec.platform.database.SequenceGenerator;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.trigger.context.ExecutionContext;
import com.ixsatec.platform.ext.form.trigger.context.ExecutionFormulaEval;
import com.ixsatec.platform.ext.form.trigger.context.MessageFormulas;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 回写公式执行一次发送一次的消息（message 元素）：同平台消息写入 mfmessage、receivedmessage、relatedinfo，
 * sendmail、sendsms 为真时为接收人（用户账号）排队邮件、短信，邮件地址（mailtos）和手机号（smstos）各排一条，
 * 由消息服务（mailmessage、smsmessage 队列）发送
 */
public class MessageSender {

	public void send(ExecutionContext ec) {
		ExecutionFormulaEval eval = ec.getEval();
		if (eval == null) {
			return;
		}
		send(eval.getForm(), ec.getCurrentRecord(), eval.getMessageFormulas());
	}

	public static void send(Form form, Record record, MessageFormulas mf) {
		if (mf == null || !mf.isEnable()) {
			return;
		}
		try {
			List<String> receivers = split(mf.getReceivers());
			String mailtos = join(split(mf.getMailtos()));
			String smstos = join(split(mf.getSmstos()));
			if (receivers.isEmpty() && mailtos.length() == 0 && smstos.length() == 0) {
				return;
			}
			String subject = mf.getSubject();
			String content = mf.getContent();
			Date fireTime = mf.getFireTime();
			store(form, record, receivers, mailtos, smstos, subject, content, fireTime, mf.isSendmail(), mf.isSendsms());
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
			throw new RuntimeException("发送消息时出现异常", ex);
		}
	}

	/**
	 * 拆分接收人、地址列表：逗号、分号分隔，或 $V(...)$
	 */
	public static List<String> split(String value) {
		List<String> list = new ArrayList<String>();
		if (value == null) {
			return list;
		}
		String v = value.trim();
		if (v.startsWith("$V(") && v.endsWith(")$")) {
			v = v.substring(3, v.length() - 2);
		}
		for (String s : v.split("[,;，；\\s]+")) {
			s = s.trim();
			if (s.length() > 0 && !list.contains(s)) {
				list.add(s);
			}
		}
		return list;
	}

	static String join(List<String> list) {
		StringBuffer sb = new StringBuffer();
		for (String s : list) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * 写入一条消息
	 */
	public static int store(Form form, Record record, List<String> receivers, String mailtos, String smstos, String subject, String content, Date fireTime, boolean sendmail, boolean sendsms) throws Exception {
		Connection con = TransactionContext.getConnection();
		SecurityContext sc = TransactionContext.getSecurityContext();
		String senderId = sc == null || sc.getUserId() == null ? "system" : sc.getUserId();
		String senderName = sc == null || sc.getUserName() == null ? "系统" : sc.getUserName();
		Timestamp fire = new Timestamp((fireTime == null ? new Date() : fireTime).getTime());
		int id = nextId();
		PreparedStatement ps = con.prepareStatement("INSERT INTO mfmessage (id, content, firetime, senderid, sendername, receivers, sendsms, sendmail, subject, deleted, smstos, mailtos, spaceid) VALUES (?,?,?,?,?,?,?,?,?,0,?,?,?)");
		ps.setInt(1, id);
		ps.setString(2, content == null ? "" : content);
		ps.setTimestamp(3, fire);
		ps.setString(4, senderId);
		ps.setString(5, senderName);
		ps.setString(6, cut(join(receivers), 2048));
		ps.setInt(7, sendsms ? 1 : 0);
		ps.setInt(8, sendmail ? 1 : 0);
		ps.setString(9, subject == null ? null : cut(subject, 256));
		ps.setString(10, smstos.length() == 0 ? null : cut(smstos, 2048));
		ps.setString(11, mailtos.length() == 0 ? null : cut(mailtos, 2048));
		ps.setString(12, form == null ? null : form.getSpaceId());
		ps.executeUpdate();
		ps.close();
		for (String receiver : receivers) {
			String name = userName(con, receiver);
			ps = con.prepareStatement("INSERT INTO receivedmessage (messageid, receiverid, receivername, readflag) VALUES (?,?,?,0)");
			ps.setInt(1, id);
			ps.setString(2, cut(receiver, 256));
			ps.setString(3, cut(name, 256));
			ps.executeUpdate();
			ps.close();
			if (sendmail) {
				queue(con, "mailmessage", id, receiver, name, fire);
			}
			if (sendsms) {
				queue(con, "smsmessage", id, receiver, name, fire);
			}
		}
		for (String mail : split(mailtos)) {
			queue(con, "mailmessage", id, mail, mail, fire);
		}
		for (String mobile : split(smstos)) {
			queue(con, "smsmessage", id, mobile, mobile, fire);
		}
		if (form != null && record != null && record.getId() != null) {
			String outline = null;
			try {
				outline = record.outlineString();
			} catch (Exception ex) {
			}
			ps = con.prepareStatement("INSERT INTO relatedinfo (messageid, formid, recordid, recordcontent) VALUES (?,?,?,?)");
			ps.setInt(1, id);
			ps.setString(2, form.getId());
			ps.setInt(3, Integer.parseInt(record.getId()));
			ps.setString(4, cut(outline == null || outline.length() == 0 ? form.getLabel() : outline, 2048));
			ps.executeUpdate();
			ps.close();
		}
		return id;
	}

	private static void queue(Connection con, String table, int id, String receiver, String name, Timestamp fire) throws Exception {
		PreparedStatement ps = con.prepareStatement("INSERT INTO " + table + " (messageid, receiverid, receivername, sentflag, firetime) VALUES (?,?,?,0,?)");
		ps.setInt(1, id);
		ps.setString(2, cut(receiver, 256));
		ps.setString(3, cut(name, 256));
		ps.setTimestamp(4, fire);
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * 消息序号（序列 MFMESSAGE.ID，同平台消息；没有时按表中最大值建立）
	 */
	static synchronized int nextId() {
		int id;
		try {
			id = SequenceGenerator.next("MFMESSAGE", "ID");
		} catch (Exception ex) {
			SequenceGenerator.create("MFMESSAGE", "ID");
			SequenceGenerator.sync("MFMESSAGE", "ID");
			id = SequenceGenerator.next("MFMESSAGE", "ID");
		}
		SequenceGenerator.flush("MFMESSAGE", "ID");
		return id;
	}

	/**
	 * 用户姓名，找不到时为账号
	 */
	static String userName(Connection con, String account) {
		try {
			PreparedStatement ps = con.prepareStatement("SELECT col_name FROM users WHERE col_account=?");
			ps.setString(1, account);
			ResultSet rs = ps.executeQuery();
			String name = rs.next() ? rs.getString(1) : null;
			rs.close();
			ps.close();
			return name == null || name.trim().length() == 0 ? account : name;
		} catch (Exception ex) {
			return account;
		}
	}

	static String cut(String s, int max) {
		if (s == null) {
			return "";
		}
		return s.length() > max ? s.substring(0, max) : s;
	}
}
