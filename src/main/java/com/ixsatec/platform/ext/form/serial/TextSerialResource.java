/*
 * Restlet resource for a form's text-keyed serial values. GET takes "bq", "start" and "limit" from
 * the query string. It writes a feed with the count from TextSerial.findByTextKeyLikeCount and one
 * entry per TextSerial.SN from findByTextKeyLike. PUT takes a "number=value" body and passes both
 * numbers to TextSerial.reset inside a transaction, rolling back on failure. Errors become a 500
 * response with an XML body, as in SerialResource.
 */
package com.ixsatec.platform.ext.form.serial;

import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.DefaultItemExceptionHandler;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.model.exception.ItemExceptionHandler;
import com.ixsatec.platform.model.exception.UnknownException;
import com.ixsatec.platform.model.exception.UnknownExceptionHandler;
import com.ixsatec.platform.runtime.TransactionContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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

public class TextSerialResource extends Resource {

	private String formId;
	/**
	 * Wraps the request's query string so that named parameters can be read in represent.
	 */
	private URIInstance uriInstance;

	public TextSerialResource(Context context, Request request,
			Response response) {
		super(context, request, response);
		getVariants().add(new Variant(MediaType.TEXT_XML));
		setModifiable(true);
		formId = (String) request.getAttributes().get("formId");
		uriInstance = new URIInstance();
		Object query = request.getAttributes().get("query");
		// A request without a "query" attribute gets an empty string, so the uriInstance always
		// has a URI set.
		uriInstance.setUri(query == null ? "" : query.toString());
	}

	public Representation represent(Variant variant) throws ResourceException {
		Representation result = null;
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version='1.0' encoding='UTF-8'?>\n");
			sb.append("<feed>");
			sb.append("<totalCount>");
			// The count uses the same "bq" filter as the list below, so totalCount covers all
			// matches, not just the current page.
			sb.append(TextSerial.findByTextKeyLikeCount(formId, uriInstance
					.getString("bq")));
			sb.append("</totalCount>");
			// start and limit page the list; totalCount above is not limited by them.
			int start = uriInstance.getInteger("start");
			int limit = uriInstance.getInteger("limit");
			List<TextSerial.SN> list = TextSerial.findByTextKeyLike(formId, uriInstance
					.getString("bq"), start, limit);
			for (TextSerial.SN sn : list) {
				sb.append("<entry>");
				sb.append("<content>");
				sb.append("<textserial>");
				sb.append("<textKey>");
				// An entry whose hashCode is 0 shows a fixed placeholder instead of its key; any
				// other key is escaped, because it is text inserted into the XML by hand.
				sb.append(sn.getHashCode() == 0 ? "[空值]" : escapeXml(sn.getTextKey()));
				sb.append("</textKey>");
				sb.append("<value>");
				sb.append(sn.getValue());
				sb.append("</value>");
				sb.append("<hashCode>");
				sb.append(sn.getHashCode());
				sb.append("</hashCode>");
				sb.append("</textserial>");
				sb.append("</content>");
				sb.append("</entry>");
			}
			sb.append("</feed>");
			result = new StringRepresentation(sb.toString(),MediaType.TEXT_XML);
			result.setCharacterSet(CharacterSet.UTF_8);
		} catch (Exception ex) {
			handleException("获取Item时出现异常", ex);
		} finally {
			TransactionContext.close();
		}
		return result;
	}

	// Escapes XML special characters in user-supplied text
	private static String escapeXml(String text) {
		// A null key stays null, and StringBuffer.append then writes the four letters "null". "&"
		// is replaced first so the entities added later are not escaped again; "a<b&c" becomes
		// "a&lt;b&amp;c".
		if (text == null)
			return null;
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * The body splits on "=": the part before it is parsed as an int, and the part after it goes
	 * through Float and is truncated, so "12=3.9" passes 12 and 3. Float.valueOf trims whitespace,
	 * which absorbs the "\n" added by streamToString. A body without "=" throws, which rolls back
	 * and returns 500. Any parts after the second "=" are ignored.
	 */
	public void storeRepresentation(Representation entity)
			throws ResourceException {
		try {
			TransactionContext.begin();
			String value = streamToString(entity.getStream());			
			String[] parts = value.split("=");
			TextSerial.reset(formId, Integer.parseInt(parts[0]),
					Float.valueOf(parts[1]).intValue());
			TransactionContext.commit();
			getResponse().setStatus(Status.SUCCESS_OK);
		} catch (Exception ex) {
			TransactionContext.rollback();
			handleException("修改序列号时出现异常", ex);
		} finally {
			TransactionContext.close();
		}
	}

	public void removeRepresentations() throws ResourceException {
	}

	public void acceptRepresentation(Representation entity)
			throws ResourceException {
	}

	/**
	 * Produces the same 500 error response as SerialResource.handleException.
	 */
	protected void handleException(String message, Exception ex) {
		Representation result = null;
		if (ex instanceof ItemException) {
			ItemExceptionHandler handler = new DefaultItemExceptionHandler();
			handler.handle((ItemException) ex);
			result = new StringRepresentation(handler
					.serialize((ItemException) ex), MediaType.TEXT_XML);
		} else {
			UnknownException ue = new UnknownException(message, ex);
			UnknownExceptionHandler handler = new UnknownExceptionHandler();
			handler.handle(ue);
			result = new StringRepresentation(handler.serialize(ue),
					MediaType.TEXT_XML);
		}
		result.setCharacterSet(CharacterSet.UTF_8);
		getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
		getResponse().setEntity(result);
	}

	/**
	 * Decodes UTF-8 and ends every line with "\n", so a one-line body "5=3" comes back as "5=3\n".
	 */
	protected String streamToString(InputStream stream) throws IOException {
		StringBuffer sb = new StringBuffer();
		InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
		BufferedReader br = new BufferedReader(reader);
		String line = br.readLine();
		while (line != null) {
			sb.append(line + "\n");
			line = br.readLine();
		}
		return sb.toString();
	}
}
