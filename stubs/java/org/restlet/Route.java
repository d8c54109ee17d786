// Stands in for Restlet 1.1's API (org.restlet.Route), written from this project's callers.
package org.restlet;

import org.restlet.resource.Resource;
import org.restlet.util.Template;

/** A template and what it leads to: a Resource class (a new instance per request) or a Restlet. */
public class Route {

	private final Template template;
	private final Class<? extends Resource> resourceClass;
	private final Restlet next;

	Route(String uriPattern, Class<? extends Resource> resourceClass, Restlet next) {
		this.template = new Template(uriPattern);
		this.resourceClass = resourceClass;
		this.next = next;
	}

	public Template getTemplate() {
		return template;
	}

	Class<? extends Resource> getResourceClass() {
		return resourceClass;
	}

	Restlet getNext() {
		return next;
	}
}
