/*
 * Serves a feed of ItemAction records. The constructor binds an item context from the "ItemAction"
 * directory and wraps the optional query attribute in a URIInstance for the inherited
 * FeedResource. Unlike the ACL feeds, it adds no spaceId parameter.
 */
package com.ixsatec.platform.priviledge;

import com.ixsatec.platform.model.base.FeedResource;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;

public class ItemActionFeedResource extends FeedResource {
	public ItemActionFeedResource(Context context, Request request, Response response) {
		super(context, request, response);
		// 设置ItemContext
		ItemContext itemContext = ItemContextBuilder.createItemContext(
			ContextDirectory.getDirectory("ItemAction"), new Binding());
		this.setItemContext(itemContext);
		URIInstance uriInstance = new URIInstance();
		Object query = request.getAttributes().get("query");
		// A missing query attribute yields an empty URI instead of null.
		uriInstance.setUri(query == null ? "" : query.toString());
		this.setUriInstance(uriInstance);
	}
}
