/*
 * Serves the collection of workspaces. It binds a Workspace item context and turns the route's
 * query attribute into the URI instance handed to the FeedResource base class.
 */
package com.ixsatec.platform.workspace;

import com.ixsatec.platform.model.base.FeedResource;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;

/**
 * FeedResurce的实现
 *
 * Space的集合
 */
public class WorkspaceFeedResource extends FeedResource{
	public WorkspaceFeedResource(Context context, Request request, Response response) {
		super(context, request, response);
		
		// Each resource instance builds its own context with an empty Groovy binding.
		ItemContext itemContext = ItemContextBuilder.createItemContext((ContextDirectory.getDirectory("Workspace")),new Binding());
		setItemContext(itemContext);
		
		URIInstance uriInstance = new URIInstance();
		Object query = request.getAttributes().get("query");
		// A missing query attribute becomes an empty URI string rather than null.
		uriInstance.setUri(query == null ? "" : query.toString());
		setUriInstance(uriInstance);
	}
}
