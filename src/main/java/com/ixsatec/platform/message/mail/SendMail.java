package com.ixsatec.platform.message.mail;

import com.ixsatec.platform.message.MessageDaemon;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.StringReader;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 邮件发送服务：把mailmessage队列中的邮件通过SMTP发出；接收人为账号时发到其电子邮件，为邮箱地址时直接发送。
 * 发送服务器取发送人的邮件设置（用户属性&lt;sendmail&gt;&lt;host/&gt;&lt;port/&gt;&lt;ssl/&gt;&lt;account/&gt;&lt;password/&gt;&lt;from/&gt;&lt;/sendmail&gt;），
 * 没有时取系统设置mail.smtp.host、mail.smtp.port、mail.smtp.ssl、mail.smtp.user、mail.smtp.password、mail.from；
 * 都没有设置发送服务器时邮件留在队列中。
 */
public class SendMail extends MessageDaemon {

	private static final SendMail daemon = new SendMail();

	private SendMail() {
		super("mailmessage");
	}

	public static void startSend() {
		daemon.startDaemon("SendMail");
	}

	public static void stop() {
		daemon.stopDaemon();
	}

	/**
	 * 立即发送一遍队列中的邮件
	 */
	public static int sendNow() throws Exception {
		return daemon.sendPending();
	}

	@Override
	protected Boolean send(String receiverId, String receiverName, String subject, String content, String senderId,
			String senderName) throws Exception {
		String to = receiverId.indexOf('@') > 0 ? receiverId : userField(receiverId, "col_email");
		if (to == null || to.trim().length() == 0)
			return Boolean.FALSE;
		String[] server = server(senderId);
		if (server == null)
			return null;
		Properties props = new Properties();
		props.put("mail.transport.protocol", "smtp");
		props.put("mail.smtp.host", server[0]);
		props.put("mail.smtp.port", server[1]);
		props.put("mail.smtp.connectiontimeout", "10000");
		props.put("mail.smtp.timeout", "20000");
		if ("true".equals(server[2]) || "1".equals(server[2])) {
			props.put("mail.smtp.ssl.enable", "true");
		}
		final String user = server[3];
		final String password = server[4];
		Session session;
		if (user != null && user.length() > 0) {
			props.put("mail.smtp.auth", "true");
			session = Session.getInstance(props, new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, password == null ? "" : password);
				}
			});
		} else {
			session = Session.getInstance(props);
		}
		MimeMessage mail = new MimeMessage(session);
		String from = server[5];
		if (from == null || from.length() == 0)
			from = user != null && user.indexOf('@') > 0 ? user : "magicflu@" + server[0];
		mail.setFrom(new InternetAddress(from, senderName == null ? senderId : senderName, "UTF-8"));
		mail.setRecipient(Message.RecipientType.TO, new InternetAddress(to.trim(), receiverName, "UTF-8"));
		mail.setSubject(subject == null || subject.trim().length() == 0 ? plainText(content) : subject, "UTF-8");
		mail.setSentDate(new Date());
		String body = content == null ? "" : content;
		if (body.indexOf('<') >= 0 && body.indexOf('>') > 0)
			mail.setText(body, "UTF-8", "html");
		else
			mail.setText(body, "UTF-8");
		Transport.send(mail);
		return Boolean.TRUE;
	}

	/**
	 * 发送服务器：{host, port, ssl, user, password, from}，没有设置时为null
	 */
	private static String[] server(String senderId) {
		String[] s = userServer(senderId);
		if (s != null)
			return s;
		SystemConfig config = SystemConfig.getInstance();
		String host = config.getProperty("mail.smtp.host");
		if (host == null || host.trim().length() == 0)
			return null;
		String port = config.getProperty("mail.smtp.port");
		return new String[] { host.trim(), port == null || port.trim().length() == 0 ? "25" : port.trim(),
				config.getProperty("mail.smtp.ssl"), config.getProperty("mail.smtp.user"), config.getProperty("mail.smtp.password"),
				config.getProperty("mail.from") };
	}

	/**
	 * 发送人自己的邮件设置
	 */
	private static String[] userServer(String senderId) {
		try {
			String attrs = userField(senderId, "col_attributes");
			if (attrs == null || attrs.trim().length() == 0)
				return null;
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(attrs)));
			NodeList nl = doc.getElementsByTagName("sendmail");
			if (nl.getLength() == 0)
				return null;
			Element e = (Element) nl.item(0);
			String host = text(e, "host");
			if (host == null)
				return null;
			String port = text(e, "port");
			return new String[] { host, port == null ? "25" : port, text(e, "ssl"), text(e, "account"), text(e, "password"),
					text(e, "from") };
		} catch (Exception ex) {
			return null;
		}
	}

	private static String text(Element e, String name) {
		NodeList nl = e.getElementsByTagName(name);
		if (nl.getLength() == 0)
			return null;
		String s = nl.item(0).getTextContent();
		return s == null || s.trim().length() == 0 ? null : s.trim();
	}
}
