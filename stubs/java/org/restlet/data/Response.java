// Stands in for Restlet 1.1's API (org.restlet.data.Response), written from this project's callers.
package org.restlet.data;

/** Status 200 until set otherwise. */
public class Response extends Message {

	private Status status = Status.SUCCESS_OK;
	private Reference locationRef;

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/** 303 See Other to the given URI (absolute or relative to the request). */
	public void redirectSeeOther(String uri) {
		this.status = new Status(303);
		this.locationRef = new Reference(uri);
	}

	public Reference getLocationRef() {
		return locationRef;
	}
}
