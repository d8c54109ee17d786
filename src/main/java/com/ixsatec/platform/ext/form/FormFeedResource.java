/*
 * Sets up a feed resource over the "Form" context. The constructor builds a fresh item context,
 * parses the request's query attribute into a URI instance, copies the bq filter and the space id
 * into that instance's parameters, and passes both to the base class setters.
 */
package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.model.base.FeedResource;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;

public class FormFeedResource extends FeedResource {

	public FormFeedResource(Context context, Request request, Response response) {
		super(context, request, response);

		//装配上下文
		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Form"),new Binding());
		setItemContext(itemContext);

		//表单空间ID
		Object spaceId = request.getAttributes().get("spaceId");

		//URI实例
		URIInstance uriInstance = new URIInstance();


		//是否开启或
		try{
			//如果没传则默认是和
			uriInstance.setEnableOr(Boolean.parseBoolean( (String) request.getAttributes().get("enableOr")));
		}catch(Exception ex){

		}

		//URI请求参数
		Object query = request.getAttributes().get("query");
		// A missing query attribute becomes an empty URI rather than null.
		uriInstance.setUri(query == null ? "" : query.toString());

		//将bq放入参数
		String bq = uriInstance.getString("bq");
		uriInstance.getParams().put("bq",bq);
		uriInstance.getParams().put("spaceId",(String) spaceId);

		setUriInstance(uriInstance);

	}


}
