/*
 * Locks one user on PUT. It reads the route attribute userId, loads that User, sets lock to 1 and
 * writes the change inside a transaction. Any failure rolls back and is reported through
 * handleException. The transaction context is closed on every path, and GET and DELETE always
 * throw.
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

/**
 * 锁定用户
 */
public class LockUserResource extends ItemResource {

	/**
	 * Used as the primary key of the probe User passed to load.
	 */
	private String userId;

	public LockUserResource(Context context, Request request, Response response) {
		super(context, request, response);
		userId = (String) request.getAttributes().get("userId");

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
		// 锁定用户：通过"put"方法将user.lock置为1
		try {
			User user = new User();
			user.setId(userId);
			// load returns the stored record, which replaces the probe that held only the id.
			user = (User) getItemContext().load(user);
			user.setLock(1);

			// The transaction opens after the load, so it covers only the update.
			getItemContext().beginTransaction();
			getItemContext().update(user);
			getItemContext().commit();

			getResponse().setStatus(Status.SUCCESS_OK);
		} catch (Exception ex) {
			getItemContext().rollback();
			handleException("修改Item时出现异常", ex);
		} finally {
			TransactionContext.close();
		}
	}

}
