// Stands in for Restlet 1.1's API (org.restlet.data.Status), written from this project's callers.
package org.restlet.data;

/** Any code, written out as the HTTP status; equal by code. */
public final class Status {

	public static final Status SUCCESS_OK = new Status(200);
	public static final Status SUCCESS_CREATED = new Status(201);
	public static final Status CLIENT_ERROR_FORBIDDEN = new Status(403);
	public static final Status CLIENT_ERROR_NOT_FOUND = new Status(404);
	public static final Status SERVER_ERROR_INTERNAL = new Status(500);

	private final int code;

	public Status(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Status && ((Status) o).code == code;
	}

	@Override
	public int hashCode() {
		return code;
	}

	@Override
	public String toString() {
		return String.valueOf(code);
	}
}
