/*
 * Lists the websites of one workspace as a feed. The constructor binds a Website directory
 * context, takes spaceId from the route, and builds the search URI from the optional query
 * attribute with the space added as the workspaceId parameter.
 */
package com.ixsatec.platform.ext.website;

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
 * 
 * 定义ItemFeedResource（一个回应客户机要求，产生Feed资源的对象）
 * 
 */
public class WebsiteFeedResource extends FeedResource {

	private String spaceId=null;
	
	
	
	public WebsiteFeedResource(Context context, Request request, Response response) {
		super(context, request, response);
		
		
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Website"), new Binding());
		setItemContext(itemContext);
		
		this.spaceId=(String) request.getAttributes().get("spaceId");
		
		URIInstance uriInstance = new URIInstance();
		
		Object query = request.getAttributes().get("query");
		
		// A missing query attribute becomes an empty string, so the feed is filtered by
		// workspaceId alone.
		uriInstance.setUri(query == null ? "" : query.toString());
		uriInstance.addParam("workspaceId", this.spaceId);
		
		setUriInstance(uriInstance);
	}

	

}
