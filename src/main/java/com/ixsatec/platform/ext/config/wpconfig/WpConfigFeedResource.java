/*
 * Restlet feed resource for WpConfig items: it builds an item context from the "WpConfig" context
 * directory with an empty Groovy Binding and sets the feed's URI from the request's "query"
 * attribute.
 */
package com.ixsatec.platform.ext.config.wpconfig;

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
 * @see FeedResource
 */
public class WpConfigFeedResource extends FeedResource {

    public WpConfigFeedResource(Context context, Request request, Response response) {
        super(context, request, response);

        // Load Item Context.
        ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("WpConfig"),
                new Binding());
        setItemContext(itemContext);

        // Load Uri Instance.
        URIInstance uriInstance = new URIInstance();
        Object query=request.getAttributes().get("query");
        // When the route has no query attribute, an empty URI is used instead of null.
        uriInstance.setUri(query==null?"":query.toString());
        setUriInstance(uriInstance);
    }





}
