// Stands in for Restlet 1.1's API (org.restlet.data.Form), written from this project's callers.
package org.restlet.data;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.restlet.resource.Representation;
import org.restlet.resource.StringRepresentation;

/** Name/value pairs of an application/x-www-form-urlencoded body; names are case-sensitive. */
public class Form {

	private final List<String[]> parameters = new ArrayList<String[]>();

	public Form() {
	}

	/** Parses an urlencoded string ('+' and %XX decoded with the given character set). */
	Form(String encoded, String charset) {
		for (String pair : encoded.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? null : pair.substring(eq + 1);
			add(decode(name, charset), value == null ? null : decode(value, charset));
		}
	}

	public void add(String name, String value) {
		parameters.add(new String[] { name, value });
	}

	/** The decoded value of the first parameter of that name, or null. */
	public String getFirstValue(String name) {
		for (String[] p : parameters) {
			if (p[0].equals(name)) {
				return p[1];
			}
		}
		return null;
	}

	/** The form as an application/x-www-form-urlencoded entity, in UTF-8. */
	public Representation getWebRepresentation() {
		StringBuilder sb = new StringBuilder();
		try {
			for (String[] p : parameters) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(p[0], "UTF-8"));
				if (p[1] != null) {
					sb.append('=').append(URLEncoder.encode(p[1], "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return new StringRepresentation(sb, MediaType.valueOf("application/x-www-form-urlencoded"));
	}

	private static String decode(String s, String charset) {
		try {
			return URLDecoder.decode(s, charset);
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}
}
