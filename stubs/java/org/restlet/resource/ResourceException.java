// Stands in for Restlet 1.1's API (org.restlet.resource.ResourceException), written from this project's callers.
package org.restlet.resource;

import org.restlet.data.Status;

/** Thrown by a Resource's handlers: the response gets its status. */
public class ResourceException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Status status;

	public ResourceException(Status status) {
		super(status == null ? null : "Status " + status);
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}
}
