package com.ixsatec.platform.message;

import com.ixsatec.platform.model.base.ItemTable;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * 短信、邮件发送队列（smsmessage、mailmessage）的后台发送线程
 * 每隔message.send.interval秒（默认5秒）取出未发送（sentflag为0）的消息逐条发送，
 * 成功的sentflag置为1，没有接收地址或发送失败的置为2。
 */
public abstract class MessageDaemon implements Runnable {

	public static final int SENT = 1;
	public static final int FAILED = 2;

	private final String table;
	private volatile boolean stopped = false;
	private Thread thread;

	protected MessageDaemon(String table) {
		this.table = table;
	}

	public synchronized void startDaemon(String name) {
		if (thread != null && thread.isAlive())
			return;
		stopped = false;
		thread = new Thread(this, name);
		thread.setDaemon(true);
		thread.start();
	}

	public void stopDaemon() {
		stopped = true;
		Thread t = thread;
		if (t != null)
			t.interrupt();
	}

	public void run() {
		while (!stopped && !SystemConfig.isShuttingdown) {
			try {
				sendPending();
			} catch (Throwable ex) {
				if (SystemConfig.getInstance().isDebug())
					ex.printStackTrace();
			} finally {
				TransactionContext.close();
			}
			try {
				Thread.sleep(interval() * 1000L);
			} catch (InterruptedException ex) {
				if (stopped)
					return;
			}
		}
	}

	/**
	 * 发送一遍队列中未发送的消息，返回发送的条数
	 */
	public int sendPending() throws Exception {
		List<String[]> pending = new ArrayList<String[]>();
		PreparedStatement ps = null;
		try {
			ps = TransactionContext.getConnection().prepareStatement("SELECT q.messageid, q.receiverid, q.receivername, m.subject, "
					+ "m.content, m.senderid, m.sendername FROM " + table + " q, mfmessage m WHERE q.messageid = m.id AND q.sentflag = 0 "
					+ "ORDER BY q.firetime, q.messageid");
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String[] row = new String[7];
				for (int i = 0; i < 7; i++)
					row[i] = rs.getString(i + 1);
				pending.add(row);
			}
		} finally {
			ItemTable.close(ps);
		}
		int n = 0;
		for (String[] row : pending) {
			int flag;
			try {
				Boolean ok = send(row[1], row[2], row[3], row[4], row[5], row[6]);
				if (ok == null)
					continue;
				flag = ok.booleanValue() ? SENT : FAILED;
			} catch (Exception ex) {
				System.out.println(table + "发送失败：" + row[1] + " " + ex.getMessage());
				flag = FAILED;
			}
			mark(row[0], row[1], flag);
			if (flag == SENT)
				n++;
		}
		return n;
	}

	/**
	 * 发送一条消息给一个接收人（账号或地址），没有接收地址时返回false，暂不能发送（如未设置发送服务器）时返回null
	 */
	protected abstract Boolean send(String receiverId, String receiverName, String subject, String content, String senderId,
			String senderName) throws Exception;

	private void mark(String messageId, String receiverId, int flag) throws Exception {
		PreparedStatement ps = null;
		try {
			ps = TransactionContext.getConnection().prepareStatement(
					"UPDATE " + table + " SET sentflag = ?, firetime = ? WHERE messageid = ? AND receiverid = ?");
			ps.setInt(1, flag);
			ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			ps.setInt(3, Integer.parseInt(messageId));
			ps.setString(4, receiverId);
			ps.executeUpdate();
		} finally {
			ItemTable.close(ps);
		}
	}

	/**
	 * 用户的某个字段（如col_mobile、col_email），没有该用户时为null
	 */
	protected static String userField(String account, String column) throws Exception {
		PreparedStatement ps = null;
		try {
			ps = TransactionContext.getConnection().prepareStatement("SELECT " + column + " FROM users WHERE col_account = ?");
			ps.setString(1, account);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			ItemTable.close(ps);
		}
	}

	/**
	 * 去掉HTML标记后的文本
	 */
	protected static String plainText(String s) {
		if (s == null)
			return "";
		return s.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&amp;", "&").trim();
	}

	private static int interval() {
		try {
			String s = SystemConfig.getInstance().getProperty("message.send.interval");
			int i = s == null || s.trim().length() == 0 ? 5 : Integer.parseInt(s.trim());
			return i > 0 ? i : 5;
		} catch (Exception ex) {
			return 5;
		}
	}
}
