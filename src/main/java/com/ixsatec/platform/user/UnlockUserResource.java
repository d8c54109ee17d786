/*
 * Clears a user's lock flag when a representation is stored for that user. The constructor takes
 * the userId path attribute and binds an item context to the "User" directory. storeRepresentation
 * loads that user, sets lock to 0 and updates it inside one transaction. It never reads the
 * request body.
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
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

public class UnlockUserResource extends ItemResource {
	private String userId;
	
	public UnlockUserResource(Context context, Request request, Response response) {
		super(context, request, response);
		// Restlet fills the request attributes from the matched URI template, so this is null when
		// the route has no userId variable.
		this.userId = (String) request.getAttributes().get("userId");
		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("User"), new Binding());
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
	public void storeRepresentation(Representation entity)
			throws ResourceException {
		ItemContext ctx = getItemContext();
		try{
			User user = new User();
			user.setId(this.userId);
			// The loaded record replaces the probe object, so the update below writes back the
			// full stored user with only lock changed.
			user = (User) ctx.load(user);
			user.setLock(0);
			ctx.beginTransaction();
			ctx.update(user);
			ctx.commit();	
			this.getResponse().setStatus(Status.SUCCESS_OK);
		}catch(Exception ex){
			// The rollback covers a failure in load, update or commit alike, and the finally block
			// closes the transaction context on success too.
			ctx.rollback();
			handleException("修改Item时出现异常", ex);
		}finally{
			TransactionContext.close();
		}
	}
}
