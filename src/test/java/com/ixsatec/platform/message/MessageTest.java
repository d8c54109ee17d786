package com.ixsatec.platform.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 站内消息（job 73）：两个用户之间收发消息，勾选邮件和短信时邮件到测试用SMTP服务器（GreenMail），
 * 短信到短信网关的替身（记录在temp.path下的sms-outbox.txt）
 */
public class MessageTest {

	private static GreenMail smtp;
	private static int smtpPort;

	@BeforeClass
	public static void startSmtp() throws Exception {
		ServerSocket s = new ServerSocket(0);
		smtpPort = s.getLocalPort();
		s.close();
		smtp = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
	}

	@AfterClass
	public static void stopSmtp() {
		smtp.stop();
	}

	/**
	 * 管理员建一个用户（账号唯一），以其身份登录
	 */
	static Session user(String account, String email, String mobile) throws Exception {
		Session admin = RunningPlatform.admin();
		admin.post("/magicflu/service/users", "<entry><content type=\"xml\"><user><account>" + account
				+ "</account><password>Pass-1234</password><xname>" + account + "名</xname><email>" + email + "</email><mobile>"
				+ mobile + "</mobile><type>0</type></user></content></entry>", "text/xml; charset=UTF-8");
		assertEquals(201, admin.status);
		Session user = new Session();
		user.post("/magicflu/login", "action=login&j_username=" + account + "&j_password=Pass-1234&service=/magicflu/start",
				"application/x-www-form-urlencoded");
		assertTrue(user.location, user.location.endsWith("/magicflu/start"));
		return user;
	}

	static String unique(String prefix) {
		return prefix + UUID.randomUUID().toString().substring(0, 8);
	}

	static String message(String subject, String content, String receivers, boolean sms, boolean mail) {
		return "<entry><content type=\"xml\"><message><subject>" + subject + "</subject><content>" + content + "</content><receivers>"
				+ receivers + "</receivers><sendsms>" + (sms ? 1 : 0) + "</sendsms><sendmail>" + (mail ? 1 : 0)
				+ "</sendmail></message></content></entry>";
	}

	@Test
	public void sendsReadsAndDeletesAMessageWithMailAndSms() throws Exception {
		String from = unique("mfrom"), to = unique("mto");
		String mobile = "139" + (System.nanoTime() % 100000000L + 100000000L);
		Session sender = user(from, from + "@example.test", "13900000000");
		Session receiver = user(to, to + "@example.test", mobile);
		// 发送人的邮件设置：测试用的SMTP服务器
		sender.put("/magicflu/service/usermailconf/modify/" + from, "<entry><content type=\"xml\"><user><attributes><sendmail><host>"
				+ "127.0.0.1</host><port>" + smtpPort + "</port><from>" + from + "@example.test</from></sendmail></attributes></user></content></entry>");
		assertEquals(200, sender.status);

		String id = sender.post("/magicflu/service/messages", message("会议通知", "明天九点开会", to, true, true), "text/xml; charset=UTF-8");
		assertEquals(201, sender.status);

		String inbox = receiver.get("/magicflu/service/messages/feed?type=inbox&unread=true");
		assertTrue(inbox, inbox.contains("<totalCount>1</totalCount>") && inbox.contains("<subject>会议通知</subject>"));
		String read = receiver.get("/magicflu/service/messages/inbox/" + id);
		assertTrue(read, read.contains("<content>明天九点开会</content>") && read.contains("<senderId>" + from + "</senderId>"));
		receiver.put("/magicflu/service/messages/" + id, "<entry/>");
		assertEquals(200, receiver.status);
		assertTrue(receiver.get("/magicflu/service/messages/feed?type=inbox&unread=true").contains("<totalCount>0</totalCount>"));
		assertTrue(sender.get("/magicflu/service/messages/sent/" + id).contains("<readFlag>1</readFlag></receiver>"));

		// 邮件到SMTP服务器，短信到网关替身（发送线程每5秒一遍）
		MimeMessage mail = null;
		for (int i = 0; i < 60 && mail == null; i++) {
			for (MimeMessage m : smtp.getReceivedMessages())
				if (m.getAllRecipients()[0].toString().contains(to + "@example.test"))
					mail = m;
			Thread.sleep(500);
		}
		assertTrue("mail not received", mail != null);
		assertEquals("会议通知", mail.getSubject());
		assertTrue(mail.getFrom()[0].toString().contains(from + "@example.test"));
		InputStream body = MimeUtility.decode(mail.getRawInputStream(), mail.getEncoding());
		assertTrue(new String(readAll(body), StandardCharsets.UTF_8).contains("明天九点开会"));
		File outbox = new File(System.getProperty("magicflu.home"), "temp/sms-outbox.txt");
		String sms = "";
		for (int i = 0; i < 30 && !sms.contains(mobile); i++) {
			Thread.sleep(500);
			sms = outbox.exists() ? new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8) : "";
		}
		assertTrue(sms, sms.contains(mobile + "\t会议通知：明天九点开会"));

		receiver.delete("/magicflu/service/messages/" + id);
		assertEquals(200, receiver.status);
		assertTrue(receiver.get("/magicflu/service/messages/feed?type=inbox").contains("<totalCount>0</totalCount>"));
		receiver.get("/magicflu/service/messages/inbox/" + id);
		assertEquals(404, receiver.status);
		// 发出的一方仍保留
		assertTrue(sender.get("/magicflu/service/messages/feed?type=sent").contains("<subject>会议通知</subject>"));
	}

	@Test
	public void refusesAMessageWithNoReceiverOrAnUnknownOne() throws Exception {
		Session sender = user(unique("mnone"), "n@example.test", "13900000001");
		String answer = sender.post("/magicflu/service/messages", message("s", "c", "", false, false), "text/xml; charset=UTF-8");
		assertEquals(500, sender.status);
		assertTrue(answer, answer.contains("没有指定接收人"));
		answer = sender.post("/magicflu/service/messages", message("s", "c", unique("nobody"), false, false), "text/xml; charset=UTF-8");
		assertEquals(500, sender.status);
		assertTrue(answer, answer.contains("接收人不存在"));
		assertTrue(sender.get("/magicflu/service/messages/feed?type=sent").contains("<totalCount>0</totalCount>"));
	}

	@Test
	public void aMessageIsOnlyReadByItsReceiversAndGoneWhenBothSidesDeleteIt() throws Exception {
		String a = unique("ma"), b = unique("mb"), c = unique("mc");
		Session sa = user(a, a + "@example.test", "13900000002");
		Session sb = user(b, b + "@example.test", "13900000003");
		Session sc = user(c, c + "@example.test", "13900000004");
		String id = sa.post("/magicflu/service/messages", message("私信", "只给b", b, false, false), "text/xml; charset=UTF-8");
		sc.get("/magicflu/service/messages/inbox/" + id);
		assertEquals(404, sc.status);
		sc.delete("/magicflu/service/messages/" + id);
		assertEquals(500, sc.status);
		sa.delete("/magicflu/service/messages?ids=" + id + "&type=sent");
		assertEquals(200, sa.status);
		assertTrue(sa.get("/magicflu/service/messages/feed?type=sent").contains("<totalCount>0</totalCount>"));
		assertTrue(sb.get("/magicflu/service/messages/inbox/" + id).contains("<content>只给b</content>"));
		sb.delete("/magicflu/service/messages/" + id);
		sb.get("/magicflu/service/messages/inbox/" + id);
		assertEquals(404, sb.status);
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
