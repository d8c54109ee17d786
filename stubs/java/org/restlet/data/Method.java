// Stands in for Restlet 1.1's API (org.restlet.data.Method), written from this project's callers.
package org.restlet.data;

public final class Method {

	private final String name;

	public Method(String name) {
		this.name = name;
	}

	/** "GET", "POST", "PUT", "DELETE", ... */
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
