// Stands in for Restlet 1.1's API (org.restlet.data.MediaType), written from this project's callers.
package org.restlet.data;

/**
 * A media type, kept as the string given (parameters included, e.g. "multipart/form-data; boundary=..."): toString()
 * gives it back unchanged.
 */
public final class MediaType {

	public static final MediaType TEXT_XML = new MediaType("text/xml");
	public static final MediaType TEXT_PLAIN = new MediaType("text/plain");
	public static final MediaType TEXT_HTML = new MediaType("text/html");
	public static final MediaType APPLICATION_CAB = new MediaType("application/vnd.ms-cab-compressed");
	public static final MediaType APPLICATION_OCTET_STREAM = new MediaType("application/octet-stream");
	public static final MediaType APPLICATION_JSON = new MediaType("application/json");
	public static final MediaType IMAGE_PNG = new MediaType("image/png");

	private final String name;

	private MediaType(String name) {
		this.name = name;
	}

	/** Any string is accepted; null gives null. */
	public static MediaType valueOf(String name) {
		return name == null ? null : new MediaType(name.trim());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MediaType && name.equalsIgnoreCase(((MediaType) o).name);
	}

	@Override
	public int hashCode() {
		return name.toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
