// Stands in for Restlet 1.1's API (org.restlet.data.Request), written from this project's callers.
package org.restlet.data;

public class Request extends Message {

	private final Method method;
	private final Reference resourceRef;
	private final ClientInfo clientInfo = new ClientInfo();
	private Reference referrerRef;
	private Reference hostRef;

	public Request(Method method, Reference resourceRef) {
		this.method = method;
		this.resourceRef = resourceRef;
	}

	public Method getMethod() {
		return method;
	}

	/** The full request URI (raw, query included); its base is the application's mount point. */
	public Reference getResourceRef() {
		return resourceRef;
	}

	public ClientInfo getClientInfo() {
		return clientInfo;
	}

	/** The Referer header, or null if there is none. */
	public Reference getReferrerRef() {
		return referrerRef;
	}

	public void setReferrerRef(Reference referrerRef) {
		this.referrerRef = referrerRef;
	}

	/** "scheme://host[:port]" as the client addressed it. */
	public Reference getHostRef() {
		return hostRef;
	}

	public void setHostRef(Reference hostRef) {
		this.hostRef = hostRef;
	}
}
