/*
 * A Restlet feed resource for backup-file items. Each request gets a fresh item context built from
 * the "BackupFile" directory entry with an empty Groovy binding. The request's "query" attribute
 * becomes the URI that the parent FeedResource queries with.
 */
package com.ixsatec.platform.ext.backup;

import com.ixsatec.platform.model.base.FeedResource;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;

public class BackupFileFeedResource extends FeedResource {
	
	public BackupFileFeedResource(Context context, Request request, Response response){	   
    	super(context, request, response);
	    ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("BackupFile"), new Binding());
	    this.setItemContext(itemContext);
	    URIInstance uriInstance = new URIInstance();
	    Object query = request.getAttributes().get("query");
	    // When the route carries no query attribute, the URI is the empty string rather than null.
	    uriInstance.setUri(query == null ? "" : query.toString());
	    this.setUriInstance(uriInstance);
	}
}
