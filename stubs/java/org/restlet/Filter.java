// Stands in for Restlet 1.1's API (org.restlet.Filter), written from this project's callers.
package org.restlet;

import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;

/**
 * beforeHandle, then (on CONTINUE) doHandle and afterHandle. On STOP neither runs: the response is whatever
 * beforeHandle left in it.
 */
public abstract class Filter extends Restlet {

	public static final int CONTINUE = 0;
	public static final int STOP = 2;

	private volatile Restlet next;

	public Filter(Context context) {
		super(context);
	}

	public Restlet getNext() {
		return next;
	}

	public void setNext(Restlet next) {
		this.next = next;
	}

	@Override
	public void handle(Request request, Response response) {
		if (beforeHandle(request, response) == CONTINUE) {
			doHandle(request, response);
			afterHandle(request, response);
		}
	}

	protected int beforeHandle(Request request, Response response) {
		return CONTINUE;
	}

	protected void doHandle(Request request, Response response) {
		Restlet n = next;
		if (n == null) {
			response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		} else {
			n.handle(request, response);
		}
	}

	protected void afterHandle(Request request, Response response) {
	}
}
