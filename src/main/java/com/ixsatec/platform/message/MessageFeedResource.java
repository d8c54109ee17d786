package com.ixsatec.platform.message;

import com.ixsatec.platform.model.base.ItemTable;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.TransactionContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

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

/**
 * 当前用户的消息列表：/messages/feed?type=inbox|sent&amp;start=&amp;limit=&amp;unread=true&amp;spaceId=，按时间倒序
 */
public class MessageFeedResource extends Resource {

	private URIInstance uriInstance = new URIInstance();
	private String userId;

	public MessageFeedResource(Context context, Request request, Response response) {
		super(context, request, response);
		this.getVariants().add(new Variant(MediaType.TEXT_XML));
		this.userId = (String) request.getAttributes().get("CURRENT_USER_DIGITALID");
		Object query = request.getAttributes().get("query");
		uriInstance.setUri(query == null ? "" : query.toString());
	}

	@Override
	public Representation represent(Variant variant) throws ResourceException {
		PreparedStatement ps = null;
		try {
			if (userId == null || "anonymous".equals(userId)) {
				getResponse().setStatus(Status.CLIENT_ERROR_FORBIDDEN);
				return new StringRepresentation("请先登录", MediaType.TEXT_PLAIN);
			}
			boolean sent = MessageResource.TYPE_SENT.equals(uriInstance.getString("type"));
			List<Object> params = new ArrayList<Object>();
			String from;
			if (sent) {
				from = " FROM mfmessage m WHERE m.senderid = ? AND m.deleted = 0";
			} else {
				from = " FROM mfmessage m, receivedmessage r WHERE m.id = r.messageid AND r.receiverid = ?";
				if ("true".equals(uriInstance.getString("unread")))
					from += " AND r.readflag = 0";
			}
			params.add(userId);
			String spaceId = uriInstance.getString("spaceId");
			if (spaceId != null && spaceId.trim().length() > 0) {
				from += " AND m.spaceid = ?";
				params.add(spaceId);
			}
			int start = uriInstance.getInteger("start") == null ? 0 : uriInstance.getInteger("start");
			int limit = uriInstance.getInteger("limit") == null ? -1 : uriInstance.getInteger("limit");

			StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed>");
			ps = prepare("SELECT COUNT(*)" + from, params);
			ResultSet rs = ps.executeQuery();
			rs.next();
			sb.append("<totalCount>").append(rs.getInt(1)).append("</totalCount>");
			ps.close();
			String columns = sent ? "SELECT m.*, 1 AS readflag, CAST(NULL AS TIMESTAMP) AS readtime" : "SELECT m.*, r.readflag, r.readtime";
			ps = prepare(columns + from + " ORDER BY m.firetime DESC, m.id DESC", params);
			rs = ps.executeQuery();
			for (int row = 0; (limit < 0 || row < start + limit) && rs.next(); row++) {
				if (row < start)
					continue;
				sb.append(MessageResource.entry(rs, sent ? MessageResource.TYPE_SENT : MessageResource.TYPE_INBOX));
			}
			Representation result = new StringRepresentation(sb.append("</feed>").toString(), MediaType.TEXT_XML);
			result.setCharacterSet(CharacterSet.UTF_8);
			return result;
		} catch (Exception ex) {
			ex.printStackTrace();
			getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
			Representation r = new StringRepresentation("读取消息出错", MediaType.TEXT_PLAIN);
			r.setCharacterSet(CharacterSet.UTF_8);
			return r;
		} finally {
			ItemTable.close(ps);
			TransactionContext.close();
		}
	}

	private static PreparedStatement prepare(String sql, List<Object> params) throws Exception {
		PreparedStatement ps = TransactionContext.getConnection().prepareStatement(sql);
		for (int i = 0; i < params.size(); i++)
			ps.setObject(i + 1, params.get(i));
		return ps;
	}
}
