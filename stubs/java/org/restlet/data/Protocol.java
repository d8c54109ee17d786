// Stands in for Restlet 1.1's API (org.restlet.data.Protocol), written from this project's callers.
package org.restlet.data;

public final class Protocol {

	public static final Protocol HTTP = new Protocol("HTTP");
	public static final Protocol FILE = new Protocol("FILE");

	private final String name;

	private Protocol(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
