package com.ixsatec.platform.ext.exchange.mfdsig;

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
 * 查询空间中已安装产品的MFD签名（授权）列表
 */
public class MFDSigFeedResource extends FeedResource {

	public MFDSigFeedResource(Context context, Request request, Response response) {
		super(context, request, response);
		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("MFDSig"),
				new Binding());
		setItemContext(itemContext);
		URIInstance uriInstance = new URIInstance();
		Object query = request.getAttributes().get("query");
		uriInstance.setUri(query == null ? "" : query.toString());
		if (uriInstance.getString("spaceId") == null) {
			uriInstance.addParam("spaceId", request.getAttributes().get("spaceId"));
		}
		setUriInstance(uriInstance);
	}
}
