package com.ixsatec.platform.runtime.log;

import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.TransactionContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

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
 * 操作日志列表：/oplogs?start=&limit=&optype=，按时间倒序
 */
public class OPLogsResource extends Resource {

	private URIInstance uriInstance = new URIInstance();

	public OPLogsResource(Context context, Request request, Response response) {
		super(context, request, response);
		this.getVariants().add(new Variant(MediaType.TEXT_XML));
		Object query = request.getAttributes().get("query");
		uriInstance.setUri(query == null ? "" : query.toString());
	}

	@Override
	public Representation represent(Variant variant) throws ResourceException {
		try {
			String optype = uriInstance.getString("optype");
			String where = optype == null ? "" : " WHERE optype = ?";
			int start = uriInstance.getInteger("start") == null ? 0 : uriInstance.getInteger("start");
			int limit = uriInstance.getInteger("limit") == null ? -1 : uriInstance.getInteger("limit");
			StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed>");
			PreparedStatement ps = TransactionContext.getConnection().prepareStatement("SELECT COUNT(*) FROM oplog" + where);
			if (optype != null)
				ps.setString(1, optype);
			ResultSet rs = ps.executeQuery();
			rs.next();
			sb.append("<totalCount>").append(rs.getInt(1)).append("</totalCount>");
			ps.close();
			ps = TransactionContext.getConnection().prepareStatement("SELECT * FROM oplog" + where + " ORDER BY created DESC, id DESC");
			if (optype != null)
				ps.setString(1, optype);
			rs = ps.executeQuery();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for (int row = 0; (limit < 0 || row < start + limit) && rs.next(); row++) {
				if (row < start)
					continue;
				sb.append("<entry><id>").append(rs.getInt("id")).append("</id>");
				sb.append("<created>").append(sdf.format(rs.getTimestamp("created"))).append("</created>");
				sb.append("<creatorname>").append(escape(rs.getString("creatorname"))).append("</creatorname>");
				sb.append("<creatornum>").append(escape(rs.getString("creatornum"))).append("</creatornum>");
				sb.append("<content type=\"xml\"><oplog>");
				for (String col : new String[] { "ip", "optype", "formlabel", "spacelabel", "content" })
					sb.append("<").append(col).append(">").append(escape(rs.getString(col))).append("</").append(col).append(">");
				sb.append("</oplog></content></entry>");
			}
			ps.close();
			Representation result = new StringRepresentation(sb.append("</feed>").toString(), MediaType.TEXT_XML);
			result.setCharacterSet(CharacterSet.UTF_8);
			return result;
		} catch (Exception ex) {
			ex.printStackTrace();
			getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
			return new StringRepresentation("读取操作日志出错", MediaType.TEXT_PLAIN);
		} finally {
			TransactionContext.close();
		}
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
