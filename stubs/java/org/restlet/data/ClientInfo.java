// Stands in for Restlet 1.1's API (org.restlet.data.ClientInfo), written from this project's callers.
package org.restlet.data;

public class ClientInfo {

	private String address;
	private String agent;

	/** The client's IP address. */
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/** The User-Agent header. */
	public String getAgent() {
		return agent;
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}
}
