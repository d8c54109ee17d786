// Stands in for Restlet 1.1's API (org.restlet.Application), written from this project's callers.
package org.restlet;

import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;

public class Application extends Restlet {

	private Restlet root;

	public Application() {
		this(null);
	}

	public Application(Context parentContext) {
		super(parentContext != null ? parentContext : new Context());
	}

	/** Builds the chain that handles the requests; called once. */
	public Restlet createRoot() {
		return null;
	}

	public synchronized void setRoot(Restlet root) {
		this.root = root;
	}

	@Override
	public void handle(Request request, Response response) {
		Restlet r;
		synchronized (this) {
			if (root == null) {
				root = createRoot();
			}
			r = root;
		}
		if (r == null) {
			response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		} else {
			r.handle(request, response);
		}
	}
}
