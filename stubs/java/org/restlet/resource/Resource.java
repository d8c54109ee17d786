// Stands in for Restlet 1.1's API (org.restlet.resource.Resource), written from this project's callers.
package org.restlet.resource;

import java.util.ArrayList;
import java.util.List;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;

/**
 * Created by the Router for one request, after the template variables are in the request attributes. GET goes to
 * represent(first variant); POST, PUT and DELETE go to acceptRepresentation, storeRepresentation and
 * removeRepresentations if the resource is modifiable. The handlers not overridden answer 405.
 */
public class Resource {

	private static final Status METHOD_NOT_ALLOWED = new Status(405);

	private final Request request;
	private final Response response;
	private final List<Variant> variants = new ArrayList<Variant>();
	private boolean modifiable;

	public Resource(Context context, Request request, Response response) {
		this.request = request;
		this.response = response;
	}

	public Request getRequest() {
		return request;
	}

	public Response getResponse() {
		return response;
	}

	public List<Variant> getVariants() {
		return variants;
	}

	public boolean isModifiable() {
		return modifiable;
	}

	public void setModifiable(boolean modifiable) {
		this.modifiable = modifiable;
	}

	/** The entity for GET; null leaves the response as it is (404 if it is still an empty 200). */
	public Representation represent(Variant variant) throws ResourceException {
		return null;
	}

	public void acceptRepresentation(Representation entity) throws ResourceException {
		response.setStatus(METHOD_NOT_ALLOWED);
	}

	public void storeRepresentation(Representation entity) throws ResourceException {
		response.setStatus(METHOD_NOT_ALLOWED);
	}

	public void removeRepresentations() throws ResourceException {
		response.setStatus(METHOD_NOT_ALLOWED);
	}
}
