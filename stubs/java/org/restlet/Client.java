// Stands in for Restlet 1.1's API (org.restlet.Client), written from this project's callers.
package org.restlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Protocol;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.StringRepresentation;

/** An HTTP client over HttpURLConnection. A failed connection gives status 1001 (no exception). */
public class Client {

	public Client(Protocol protocol) {
		if (protocol != Protocol.HTTP) {
			throw new IllegalArgumentException("Unsupported client protocol: " + protocol);
		}
	}

	public Response post(String uri, Representation entity) {
		Response response = new Response();
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(uri).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			if (entity != null && entity.getMediaType() != null) {
				String type = entity.getMediaType().toString();
				if (entity.getCharacterSet() != null && type.indexOf("charset=") < 0) {
					type += "; charset=" + entity.getCharacterSet().getName();
				}
				con.setRequestProperty("Content-Type", type);
			}
			OutputStream out = con.getOutputStream();
			try {
				if (entity != null) {
					entity.write(out);
				}
			} finally {
				out.close();
			}
			int code = con.getResponseCode();
			response.setStatus(new Status(code));
			InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
			if (in != null) {
				byte[] body;
				try {
					body = IOUtils.toByteArray(in);
				} finally {
					in.close();
				}
				String type = con.getContentType();
				String charset = charsetOf(type);
				StringRepresentation rep = new StringRepresentation(new String(body, charset),
						type != null ? MediaType.valueOf(type) : MediaType.APPLICATION_OCTET_STREAM);
				rep.setCharacterSet(new CharacterSet(charset));
				response.setEntity(rep);
			}
		} catch (IOException e) {
			response.setStatus(new Status(1001));
		}
		return response;
	}

	private static String charsetOf(String contentType) {
		if (contentType != null) {
			for (String param : contentType.split(";")) {
				String p = param.trim();
				if (p.regionMatches(true, 0, "charset=", 0, 8)) {
					return p.substring(8).replace("\"", "").trim();
				}
			}
		}
		return "UTF-8";
	}
}
