/*
 * Builds a feed over the Storage item context and limits its query to one workspace by adding a
 * workspaceId filter to the request's bq parameter.
 */
package com.ixsatec.platform.ext.form.storage;

import com.ixsatec.platform.model.base.FeedResource;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;

public class StorageFeedResource extends FeedResource {

	public StorageFeedResource(Context context, Request request,
			Response response) {
		super(context, request, response);
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Storage"), new Binding());
		setItemContext(itemContext);
		Object spaceId = request.getAttributes().get("spaceId");
		URIInstance uriInstance = new URIInstance();
		Object query = request.getAttributes().get("query");
		// A missing query attribute becomes an empty URI, so bq then reads as null.
		uriInstance.setUri(query == null ? "" : query.toString());
		String bq = uriInstance.getString("bq");
		if (bq == null) {
			bq = "(workspaceId,eq," + spaceId + ")";
		} else {
			// For example, bq "(a,eq,1)" with spaceId 7 becomes "(a,eq,1)and(workspaceId,eq,7)",
			// joined with no spaces.
			bq = bq + "and(workspaceId,eq," + spaceId + ")";
		}
		uriInstance.getParams().put("bq", bq);
		setUriInstance(uriInstance);
	}
}
