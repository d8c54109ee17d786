/*
 * Serves a feed of users. The constructor binds the feed to the "User" directory through an item
 * context with an empty Groovy binding. It then builds a URIInstance from the request's "query"
 * route attribute.
 */
package com.ixsatec.platform.user;

import com.ixsatec.platform.model.base.FeedResource;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;

public class UserFeedResource extends FeedResource {

	public UserFeedResource(Context context, Request request, Response response) {
		super(context, request, response);

		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("User"), new Binding());
		setItemContext(itemContext);
		URIInstance uriInstance = new URIInstance();
		Object query = request.getAttributes().get("query");
		// A missing query attribute becomes an empty URI string rather than null.
		uriInstance.setUri(query == null ? "" : query.toString());
		setUriInstance(uriInstance);
	}

}
