/*
 * Sets up a feed of users for one space: the constructor gives the FeedResource base an item
 * context from the "SpaceUser" directory and a URI instance built from the request's route
 * attributes.
 */
package com.ixsatec.platform.workspace.user;

import com.ixsatec.platform.model.base.FeedResource;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;

public class SpaceUserFeedResource extends FeedResource {
	private String spaceId;
	public SpaceUserFeedResource(Context context, Request request
			, Response response) {
		super(context, request, response);
		ItemContext itemContext = ItemContextBuilder.createItemContext
				(ContextDirectory.getDirectory("SpaceUser"), new Binding());
		this.setItemContext(itemContext);
		
		this.spaceId = (String) request.getAttributes().get("spaceId");
		URIInstance uriInstance = new URIInstance();
		Object query = request.getAttributes().get("query");
		// A missing "query" attribute yields an empty URI, so toString is never called on null.
		uriInstance.setUri(query == null ? "" : query.toString());
		uriInstance.getParams().put("spaceId", spaceId);
		this.setUriInstance(uriInstance);
	}
}
