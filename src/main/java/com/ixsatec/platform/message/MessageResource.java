package com.ixsatec.platform.message;

import com.ixsatec.platform.database.SequenceGenerator;
import com.ixsatec.platform.model.base.ItemTable;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.DefaultItemExceptionHandler;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.model.exception.ValidationException;
import com.ixsatec.platform.runtime.TransactionContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 站内消息
 * POST /messages 发送：&lt;entry&gt;&lt;content type="xml"&gt;&lt;message&gt;&lt;subject/&gt;&lt;content/&gt;&lt;receivers&gt;账号,账号&lt;/receivers&gt;
 * &lt;sendsms&gt;0|1&lt;/sendsms&gt;&lt;sendmail&gt;0|1&lt;/sendmail&gt;&lt;smstos&gt;手机号,...&lt;/smstos&gt;&lt;mailtos&gt;邮箱,...&lt;/mailtos&gt;
 * &lt;spaceId/&gt;&lt;formId/&gt;&lt;recordId/&gt;&lt;recordContent/&gt;&lt;/message&gt;&lt;/content&gt;&lt;/entry&gt;，
 * 勾选短信、邮件时同时排入短信、邮件的发送队列（SendSms、SendMail发送）；
 * GET /messages/{type}/{messageId} 读取收到（type为inbox）或发出（type为sent）的消息；
 * PUT /messages/{messageId} 标记为已读；DELETE /messages/{messageId} 删除；
 * DELETE /messages?ids=1,2&amp;type=inbox|sent 删除多条。
 */
public class MessageResource extends Resource {

	static final String TYPE_INBOX = "inbox";
	static final String TYPE_SENT = "sent";

	private String messageId;
	private String type;
	private String userId;
	private String userName;
	private URIInstance uriInstance = new URIInstance();

	public MessageResource(Context context, Request request, Response response) {
		super(context, request, response);
		this.getVariants().add(new Variant(MediaType.TEXT_XML));
		this.setModifiable(true);
		this.messageId = (String) request.getAttributes().get("messageId");
		this.type = (String) request.getAttributes().get("type");
		this.userId = (String) request.getAttributes().get("CURRENT_USER_DIGITALID");
		this.userName = (String) request.getAttributes().get("CURRENT_USER_NICKNAME");
		Object query = request.getAttributes().get("query");
		uriInstance.setUri(query == null ? "" : query.toString());
	}

	@Override
	public Representation represent(Variant variant) throws ResourceException {
		try {
			checkUser();
			int id = toId(messageId);
			String xml = TYPE_SENT.equals(type) ? readSent(id, userId) : readReceived(id, userId);
			if (xml == null) {
				getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				return text("消息不存在或已被删除");
			}
			Representation result = new StringRepresentation("<?xml version='1.0' encoding='UTF-8'?>" + xml, MediaType.TEXT_XML);
			result.setCharacterSet(CharacterSet.UTF_8);
			return result;
		} catch (Exception ex) {
			return handleException(ex);
		} finally {
			TransactionContext.close();
		}
	}

	@Override
	public void acceptRepresentation(Representation entity) throws ResourceException {
		try {
			checkUser();
			String xml = streamToString(entity);
			TransactionContext.begin();
			int id = send(parse(xml), userId, userName);
			TransactionContext.commit();
			getResponse().setStatus(Status.SUCCESS_CREATED);
			getResponse().setEntity(String.valueOf(id), MediaType.TEXT_PLAIN);
		} catch (Exception ex) {
			TransactionContext.rollback();
			handleException(ex);
		} finally {
			TransactionContext.close();
		}
	}

	@Override
	public void storeRepresentation(Representation entity) throws ResourceException {
		try {
			checkUser();
			int n = execute("UPDATE receivedmessage SET readflag = 1, readtime = ? WHERE messageid = ? AND receiverid = ? AND readflag = 0",
					new Timestamp(System.currentTimeMillis()), toId(messageId), userId);
			if (n == 0 && count("SELECT COUNT(*) FROM receivedmessage WHERE messageid = ? AND receiverid = ?", toId(messageId), userId) == 0)
				throw new ValidationException("消息不存在或已被删除");
			getResponse().setStatus(Status.SUCCESS_OK);
		} catch (Exception ex) {
			handleException(ex);
		} finally {
			TransactionContext.close();
		}
	}

	@Override
	public void removeRepresentations() throws ResourceException {
		try {
			checkUser();
			TransactionContext.begin();
			if (messageId != null) {
				delete(toId(messageId), type, userId);
			} else {
				String ids = uriInstance.getString("ids");
				if (ids == null || ids.trim().length() == 0)
					throw new ValidationException("没有指定要删除的消息");
				for (String id : ids.split(",")) {
					if (id.trim().length() > 0)
						delete(toId(id.trim()), uriInstance.getString("type"), userId);
				}
			}
			TransactionContext.commit();
			getResponse().setStatus(Status.SUCCESS_OK);
		} catch (Exception ex) {
			TransactionContext.rollback();
			handleException(ex);
		} finally {
			TransactionContext.close();
		}
	}

	/**
	 * 发送一条消息，返回消息id
	 */
	static int send(Map<String, String> msg, String senderId, String senderName) throws Exception {
		List<String> receivers = split(msg.get("receivers"));
		List<String> smstos = split(msg.get("smstos"));
		List<String> mailtos = split(msg.get("mailtos"));
		if (receivers.isEmpty() && smstos.isEmpty() && mailtos.isEmpty())
			throw new ValidationException("没有指定接收人");
		String content = msg.get("content") == null ? "" : msg.get("content");
		String subject = msg.get("subject");
		if (content.trim().length() == 0 && (subject == null || subject.trim().length() == 0))
			throw new ValidationException("消息内容不能为空");
		Map<String, String> names = new LinkedHashMap<String, String>();
		for (String account : receivers) {
			String name = "admin".equals(account) ? "管理员" : queryString("SELECT col_name FROM users WHERE col_account = ?", account);
			if (name == null)
				throw new ValidationException("接收人不存在：" + account);
			names.put(account, name);
		}
		boolean sendSms = "1".equals(msg.get("sendsms")) || "true".equals(msg.get("sendsms"));
		boolean sendMail = "1".equals(msg.get("sendmail")) || "true".equals(msg.get("sendmail"));
		int id = nextId();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		execute("INSERT INTO mfmessage (id, content, firetime, senderid, sendername, receivers, sendsms, sendmail, subject, deleted, "
				+ "smstos, mailtos, spaceid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?, ?)", id, content, now, senderId,
				senderName == null ? senderId : senderName, join(receivers), sendSms ? 1 : 0, sendMail ? 1 : 0, subject,
				smstos.isEmpty() ? null : join(smstos), mailtos.isEmpty() ? null : join(mailtos), msg.get("spaceId"));
		for (Map.Entry<String, String> r : names.entrySet()) {
			execute("INSERT INTO receivedmessage (messageid, receiverid, receivername, readflag) VALUES (?, ?, ?, 0)", id, r.getKey(),
					r.getValue());
			if (sendSms)
				execute("INSERT INTO smsmessage (messageid, receiverid, receivername, sentflag, firetime) VALUES (?, ?, ?, 0, ?)", id,
						r.getKey(), r.getValue(), now);
			if (sendMail)
				execute("INSERT INTO mailmessage (messageid, receiverid, receivername, sentflag, firetime) VALUES (?, ?, ?, 0, ?)", id,
						r.getKey(), r.getValue(), now);
		}
		for (String mobile : smstos)
			execute("INSERT INTO smsmessage (messageid, receiverid, receivername, sentflag, firetime) VALUES (?, ?, ?, 0, ?)", id, mobile,
					mobile, now);
		for (String mail : mailtos)
			execute("INSERT INTO mailmessage (messageid, receiverid, receivername, sentflag, firetime) VALUES (?, ?, ?, 0, ?)", id, mail,
					mail, now);
		String formId = msg.get("formId");
		if (formId != null && formId.trim().length() > 0) {
			String recordId = msg.get("recordId");
			execute("INSERT INTO relatedinfo (messageid, formid, recordid, recordcontent) VALUES (?, ?, ?, ?)", id, formId,
					recordId == null || !recordId.trim().matches("\\d+") ? null : Integer.valueOf(recordId.trim()),
					msg.get("recordContent") == null ? "" : msg.get("recordContent"));
		}
		return id;
	}

	/**
	 * 删除收到（inbox）或发出（sent）的消息；未指定类型时两者都删；收发双方都删除后清除消息
	 */
	static void delete(int id, String type, String userId) throws Exception {
		int n = 0;
		if (!TYPE_SENT.equals(type))
			n += execute("DELETE FROM receivedmessage WHERE messageid = ? AND receiverid = ?", id, userId);
		if (!TYPE_INBOX.equals(type))
			n += execute("UPDATE mfmessage SET deleted = 1 WHERE id = ? AND senderid = ?", id, userId);
		if (n == 0)
			throw new ValidationException("消息不存在或已被删除");
		if (count("SELECT COUNT(*) FROM receivedmessage WHERE messageid = ?", id) == 0
				&& count("SELECT COUNT(*) FROM mfmessage WHERE id = ? AND deleted = 1", id) > 0
				&& count("SELECT COUNT(*) FROM smsmessage WHERE messageid = ? AND sentflag = 0", id) == 0
				&& count("SELECT COUNT(*) FROM mailmessage WHERE messageid = ? AND sentflag = 0", id) == 0) {
			execute("DELETE FROM relatedinfo WHERE messageid = ?", id);
			execute("DELETE FROM smsmessage WHERE messageid = ?", id);
			execute("DELETE FROM mailmessage WHERE messageid = ?", id);
			execute("DELETE FROM mfmessage WHERE id = ?", id);
		}
	}

	/**
	 * 收到的消息（含已读状态）
	 */
	static String readReceived(int id, String userId) throws Exception {
		PreparedStatement ps = null;
		try {
			ps = TransactionContext.getConnection().prepareStatement(
					"SELECT m.*, r.readflag, r.readtime FROM mfmessage m, receivedmessage r WHERE m.id = r.messageid AND m.id = ? AND r.receiverid = ?");
			ps.setInt(1, id);
			ps.setString(2, userId);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? entry(rs, TYPE_INBOX) : null;
		} finally {
			ItemTable.close(ps);
		}
	}

	/**
	 * 发出的消息（含每个接收人的已读状态）
	 */
	static String readSent(int id, String userId) throws Exception {
		PreparedStatement ps = null;
		try {
			ps = TransactionContext.getConnection().prepareStatement(
					"SELECT m.*, 1 AS readflag, CAST(NULL AS TIMESTAMP) AS readtime FROM mfmessage m WHERE m.id = ? AND m.senderid = ? AND m.deleted = 0");
			ps.setInt(1, id);
			ps.setString(2, userId);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? entry(rs, TYPE_SENT) : null;
		} finally {
			ItemTable.close(ps);
		}
	}

	/**
	 * 一条消息的entry XML（当前行为mfmessage的字段加readflag、readtime）
	 */
	static String entry(ResultSet rs, String type) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		int id = rs.getInt("id");
		StringBuilder sb = new StringBuilder("<entry>");
		append(sb, "id", String.valueOf(id));
		append(sb, "title", rs.getString("subject"));
		append(sb, "created", sdf.format(rs.getTimestamp("firetime")));
		append(sb, "creatorname", rs.getString("sendername"));
		append(sb, "creatornum", rs.getString("senderid"));
		sb.append("<content type=\"xml\"><message>");
		append(sb, "type", type);
		append(sb, "subject", rs.getString("subject"));
		append(sb, "content", rs.getString("content"));
		append(sb, "senderId", rs.getString("senderid"));
		append(sb, "senderName", rs.getString("sendername"));
		append(sb, "fireTime", sdf.format(rs.getTimestamp("firetime")));
		append(sb, "receivers", rs.getString("receivers"));
		append(sb, "sendsms", String.valueOf(rs.getInt("sendsms")));
		append(sb, "sendmail", String.valueOf(rs.getInt("sendmail")));
		append(sb, "smstos", rs.getString("smstos"));
		append(sb, "mailtos", rs.getString("mailtos"));
		append(sb, "spaceId", rs.getString("spaceid"));
		append(sb, "readFlag", String.valueOf(rs.getInt("readflag")));
		Timestamp readTime = rs.getTimestamp("readtime");
		append(sb, "readTime", readTime == null ? null : sdf.format(readTime));
		//接收人及其已读状态
		PreparedStatement ps = null;
		try {
			ps = TransactionContext.getConnection().prepareStatement(
					"SELECT receiverid, receivername, readflag FROM receivedmessage WHERE messageid = ? ORDER BY receiverid");
			ps.setInt(1, id);
			ResultSet r = ps.executeQuery();
			sb.append("<receiverList>");
			while (r.next()) {
				sb.append("<receiver>");
				append(sb, "id", r.getString(1));
				append(sb, "name", r.getString(2));
				append(sb, "readFlag", String.valueOf(r.getInt(3)));
				sb.append("</receiver>");
			}
			sb.append("</receiverList>");
			ps.close();
			ps = TransactionContext.getConnection().prepareStatement(
					"SELECT formid, recordid, recordcontent FROM relatedinfo WHERE messageid = ?");
			ps.setInt(1, id);
			r = ps.executeQuery();
			if (r.next()) {
				append(sb, "formId", r.getString(1));
				append(sb, "recordId", r.getString(2));
				append(sb, "recordContent", r.getString(3));
			}
		} finally {
			ItemTable.close(ps);
		}
		return sb.append("</message></content></entry>").toString();
	}

	/**
	 * 解析提交的消息XML：message元素下各子元素的文本
	 */
	static Map<String, String> parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		Map<String, String> msg = new LinkedHashMap<String, String>();
		String[] names = { "subject", "content", "receivers", "sendsms", "sendmail", "smstos", "mailtos", "spaceId", "formId",
				"recordId", "recordContent" };
		NodeList messages = doc.getElementsByTagName("message");
		org.w3c.dom.Element root = messages.getLength() > 0 ? (org.w3c.dom.Element) messages.item(0) : doc.getDocumentElement();
		for (String name : names) {
			for (org.w3c.dom.Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof org.w3c.dom.Element && name.equals(n.getNodeName()))
					msg.put(name, n.getTextContent());
			}
		}
		return msg;
	}

	static int nextId() {
		int id;
		try {
			id = SequenceGenerator.next("MFMESSAGE", "ID");
		} catch (Exception ex) {
			//序列尚未载入或尚未建立：从现有消息的最大id开始
			try {
				SequenceGenerator.create("MFMESSAGE", "ID");
			} catch (Exception e) {
				//数据库中已有该序列
			}
			SequenceGenerator.sync("MFMESSAGE", "ID");
			id = SequenceGenerator.next("MFMESSAGE", "ID");
		}
		SequenceGenerator.flush("MFMESSAGE", "ID");
		return id;
	}

	static int execute(String sql, Object... params) throws Exception {
		PreparedStatement ps = null;
		try {
			ps = TransactionContext.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				if (params[i] == null)
					ps.setNull(i + 1, ps.getParameterMetaData().getParameterType(i + 1));
				else
					ps.setObject(i + 1, params[i]);
			}
			return ps.executeUpdate();
		} finally {
			ItemTable.close(ps);
		}
	}

	static int count(String sql, Object... params) throws Exception {
		PreparedStatement ps = null;
		try {
			ps = TransactionContext.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		} finally {
			ItemTable.close(ps);
		}
	}

	static String queryString(String sql, String param) throws Exception {
		PreparedStatement ps = null;
		try {
			ps = TransactionContext.getConnection().prepareStatement(sql);
			ps.setString(1, param);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			ItemTable.close(ps);
		}
	}

	static List<String> split(String s) {
		List<String> list = new ArrayList<String>();
		if (s != null) {
			for (String v : s.split("[,;，；\\s]+")) {
				if (v.trim().length() > 0 && !list.contains(v.trim()))
					list.add(v.trim());
			}
		}
		return list;
	}

	private static String join(List<String> list) {
		StringBuilder sb = new StringBuilder();
		for (String s : list)
			sb.append(sb.length() == 0 ? "" : ",").append(s);
		return sb.toString();
	}

	static void append(StringBuilder sb, String name, String value) {
		sb.append("<").append(name).append(">");
		if (value != null)
			sb.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		sb.append("</").append(name).append(">");
	}

	private void checkUser() {
		if (userId == null || "anonymous".equals(userId))
			throw new ValidationException("请先登录");
	}

	private static int toId(String id) {
		try {
			return Integer.parseInt(id.trim());
		} catch (Exception ex) {
			throw new ValidationException("消息不存在：" + id);
		}
	}

	private Representation text(String s) {
		Representation r = new StringRepresentation(s, MediaType.TEXT_PLAIN);
		r.setCharacterSet(CharacterSet.UTF_8);
		return r;
	}

	private static String streamToString(Representation entity) throws Exception {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = new BufferedReader(new InputStreamReader(entity.getStream(), "UTF-8"));
		String line;
		while ((line = br.readLine()) != null)
			sb.append(line).append("\n");
		return sb.toString();
	}

	/**
	 * 出错时返回&lt;errors&gt;，状态码500
	 */
	private Representation handleException(Exception ex) {
		ItemException ie = ex instanceof ItemException ? (ItemException) ex : new ItemException("处理消息时出现异常", ex);
		DefaultItemExceptionHandler handler = new DefaultItemExceptionHandler();
		if (!(ex instanceof ValidationException))
			handler.handle(ie);
		Representation result = new StringRepresentation(handler.serialize(ie), MediaType.TEXT_XML);
		result.setCharacterSet(CharacterSet.UTF_8);
		getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
		getResponse().setEntity(result);
		return result;
	}
}
