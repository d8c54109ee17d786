// Stands in for Restlet 1.1's API (org.restlet.Router), written from this project's callers.
package org.restlet;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.restlet.util.RouteList;

/**
 * Picks the route with RouteList.getBest(request, response, 0.5), puts the template variables (raw) into the request
 * attributes, then hands the request to the Restlet, or creates the Resource with (Context, Request, Response) and
 * dispatches GET/HEAD to represent(Variant), POST to acceptRepresentation, PUT to storeRepresentation and DELETE to
 * removeRepresentations (the last three only if the resource is modifiable, else 405).
 */
public class Router extends Restlet {

	private static final float REQUIRED_SCORE = 0.5F;

	private final RouteList routes = new RouteList();

	public Router(Context context) {
		super(context);
	}

	public Route attach(String uriPattern, Class<? extends Resource> resourceClass) {
		Route route = new Route(uriPattern, resourceClass, null);
		routes.add(route);
		return route;
	}

	public Route attach(String uriPattern, Restlet target) {
		Route route = new Route(uriPattern, null, target);
		routes.add(route);
		return route;
	}

	/** Attaches the target under the empty template: it gets every request. */
	public Route attach(Restlet target) {
		return attach("", target);
	}

	public RouteList getRoutes() {
		return routes;
	}

	@Override
	public void handle(Request request, Response response) {
		Route route = routes.getBest(request, response, REQUIRED_SCORE);
		if (route == null) {
			response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return;
		}
		Reference ref = request.getResourceRef();
		String remaining = ref.getRemainingPart();
		if (remaining == null) {
			remaining = "";
		}
		int matched = route.getTemplate().parse(remaining, request.getAttributes());
		if (route.getNext() != null) {
			// the target sees what follows the matched part as its remaining part
			String id = ref.toString();
			ref.setBaseRef(id.substring(0, id.length() - remaining.length() + matched));
			route.getNext().handle(request, response);
			return;
		}
		Resource resource = createResource(route.getResourceClass(), request, response);
		try {
			dispatch(resource, request, response);
		} catch (ResourceException e) {
			response.setStatus(e.getStatus() != null ? e.getStatus() : Status.SERVER_ERROR_INTERNAL);
		}
	}

	private Resource createResource(Class<? extends Resource> resourceClass, Request request, Response response) {
		try {
			Constructor<? extends Resource> c = resourceClass.getConstructor(Context.class, Request.class, Response.class);
			return c.newInstance(getContext(), request, response);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IllegalStateException("Cannot create " + resourceClass.getName(), cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + resourceClass.getName(), e);
		}
	}

	private static void dispatch(Resource resource, Request request, Response response) throws ResourceException {
		String method = request.getMethod().getName();
		if ("GET".equals(method) || "HEAD".equals(method)) {
			List<Variant> variants = resource.getVariants();
			Representation entity = resource.represent(variants.isEmpty() ? null : variants.get(0));
			if (entity != null) {
				response.setEntity(entity);
			} else if (response.getEntity() == null && Status.SUCCESS_OK.equals(response.getStatus())) {
				response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			}
		} else if (!"POST".equals(method) && !"PUT".equals(method) && !"DELETE".equals(method)
				|| !resource.isModifiable()) {
			response.setStatus(new Status(405));
		} else if ("POST".equals(method)) {
			resource.acceptRepresentation(request.getEntity());
		} else if ("PUT".equals(method)) {
			resource.storeRepresentation(request.getEntity());
		} else {
			resource.removeRepresentations();
		}
	}
}
