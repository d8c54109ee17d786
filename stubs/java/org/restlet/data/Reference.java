// Stands in for Restlet 1.1's API (org.restlet.data.Reference), written from this project's callers.
package org.restlet.data;

/** A URI reference, kept raw (nothing is decoded), with an optional base for getRemainingPart(). */
public class Reference {

	private final String identifier;
	private String baseRef;

	public Reference(String identifier) {
		this.identifier = identifier;
	}

	public void setBaseRef(String baseRef) {
		this.baseRef = baseRef;
	}

	/** What follows the base reference, ";matrix" and "?query" included; null if there is no such base. */
	public String getRemainingPart() {
		if (baseRef == null || !identifier.startsWith(baseRef)) {
			return null;
		}
		return identifier.substring(baseRef.length());
	}

	/** The raw query, or null if there is none. */
	public String getQuery() {
		int q = identifier.indexOf('?');
		if (q < 0) {
			return null;
		}
		int h = identifier.indexOf('#', q);
		return identifier.substring(q + 1, h < 0 ? identifier.length() : h);
	}

	/** The raw path: no scheme, authority, query or fragment. */
	public String getPath() {
		int start = authorityEnd();
		int end = identifier.length();
		for (int i = start; i < identifier.length(); i++) {
			char c = identifier.charAt(i);
			if (c == '?' || c == '#') {
				end = i;
				break;
			}
		}
		return identifier.substring(start, end);
	}

	/** "scheme://host[:port]", or null for a relative reference. */
	public String getHostIdentifier() {
		int end = authorityEnd();
		return end > 0 ? identifier.substring(0, end) : null;
	}

	// index where the authority of "scheme://authority..." ends, 0 if the reference has no scheme
	private int authorityEnd() {
		int s = identifier.indexOf("://");
		if (s <= 0 || identifier.indexOf('/') != s + 1) {
			return 0;
		}
		int q = identifier.indexOf('?');
		if (q >= 0 && q < s) {
			return 0;
		}
		for (int i = s + 3; i < identifier.length(); i++) {
			char c = identifier.charAt(i);
			if (c == '/' || c == '?' || c == '#') {
				return i;
			}
		}
		return identifier.length();
	}

	@Override
	public String toString() {
		return identifier;
	}
}
