/*
 * Resource for a website exchange request, bound to the Website directory. The constructor takes
 * websiteId and spaceId from the route and reads applabel, appdesc and exportType from the query
 * attribute, keeping them in fields.
 */
package com.ixsatec.platform.ext.website;

import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

public class ExchangeWebsiteResource extends ItemResource {
	
	private String websiteId;
	
	private String spaceId;
	
	private String exportType;
	
	private String label;
	
	private String description;
	
	

	public ExchangeWebsiteResource(Context context, Request request, Response response) {
		super(context, request, response);
		this.websiteId=(String) request.getAttributes().get("websiteId");
		this.spaceId= (String) request.getAttributes().get("spaceId");
		// The query attribute is parsed as a URI so that its named parameters can be read with
		// getString.
		String query=(String) request.getAttributes().get("query");
		URIInstance inst = new URIInstance();
		inst.setUri(query);
		this.label = inst.getString("applabel");
		this.description = inst.getString("appdesc");
		// A missing appdesc becomes an empty string, while a missing applabel or exportType stays
		// null.
		if(this.description==null)
			this.description = "";
		this.exportType = inst.getString("exportType");
		
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Website"), new Binding());
		setItemContext(itemContext);
	}

	@Override
	protected Representation representItem(Variant variant) {
		return null;
	}

	@Override
	protected void removeItem() {
		

	}

	@Override
	public void storeRepresentation(Representation entity) throws ResourceException {


	}

}
