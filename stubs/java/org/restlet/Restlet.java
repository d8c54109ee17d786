// Stands in for Restlet 1.1's API (org.restlet.Restlet), written from this project's callers.
package org.restlet;

import org.restlet.data.Request;
import org.restlet.data.Response;

public abstract class Restlet {

	private final Context context;

	protected Restlet(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public abstract void handle(Request request, Response response);

	public void start() throws Exception {
	}
}
