/*
 * Feed resource listing custom filters through the CustomFilter context directory. The userId and
 * formId URI attributes are copied into the URI instance as parameters for the feed query.
 */
package com.ixsatec.platform.ext.preference;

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
 * 查询自定义的筛选器列表
 * 
 *
 */
public class CustomFilterFeedResource extends FeedResource {

	public CustomFilterFeedResource(Context context, Request request, Response response) {
		super(context, request, response);
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("CustomFilter"), new Binding());
		setItemContext(itemContext);
		URIInstance uriInstance = new URIInstance();
		// The raw attribute values are added without a null check.
		uriInstance.addParam("userId", request.getAttributes().get("userId"));
		uriInstance.addParam("formId", request.getAttributes().get("formId"));		
		setUriInstance(uriInstance);
	}

}
