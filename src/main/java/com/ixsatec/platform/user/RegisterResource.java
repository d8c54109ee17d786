/*
 * Registration resource bound to the "User" item directory. GET, PUT and DELETE always throw. POST
 * only closes the current transaction context, without reading the entity or creating anything.
 */
package com.ixsatec.platform.user;

import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

/**
 * 注册
 */
public class RegisterResource extends ItemResource {

	public RegisterResource(Context context, Request request, Response response) {
		super(context, request, response);

		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("User"),
				new Binding());
		setItemContext(itemContext);
	}

	@Override
	protected Representation representItem(Variant variant) {
		throw new RuntimeException("Not Implemented");
	}

	@Override
	protected void removeItem() {
		throw new RuntimeException("Not Implemented");
	}

	@Override
	public void storeRepresentation(Representation entity) throws ResourceException {
		throw new RuntimeException("Not Implemented");
	}

	@Override
	public void acceptRepresentation(Representation entity) throws ResourceException {
		// Nothing is done with the entity; the call only releases the request's transaction
		// context, as the finally blocks of the other user resources do.
		TransactionContext.close();
	}
}
