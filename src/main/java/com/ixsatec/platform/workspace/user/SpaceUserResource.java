/*
 * Creates and deletes single space users over REST, each time deserializing the request body into
 * a SpaceUser through the "SpaceUser" item context. Both operations follow one transaction
 * pattern: begin, attach the caller's security context, apply the change, commit the item context
 * and then the transaction, and close in finally.
 */
package com.ixsatec.platform.workspace.user;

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

public class SpaceUserResource extends ItemResource {
	private String spaceId;
	public SpaceUserResource(Context context, Request request
			, Response response) {
		super(context, request, response);
		this.spaceId = (String) request.getAttributes().get("spaceId");
		ItemContext itemContext = ItemContextBuilder.createItemContext
				(ContextDirectory.getDirectory("SpaceUser"), new Binding());
		this.setItemContext(itemContext);
	}
	
	@Override
	protected Representation representItem(Variant variant) {
		throw new RuntimeException("Not Implemented");
	}
	@Override
	public void acceptRepresentation(Representation entity)
			throws ResourceException {
		try {
			// The transaction is opened and given the caller's security context before the body is
			// read or the item created.
			TransactionContext.begin();
			TransactionContext.setSecurityContext(this.getSecurityContext());
			SpaceUser item = (SpaceUser) this.getItemContext().deserialize
					(streamToString(entity.getStream()));
			this.getItemContext().create(item);
			// The item context commits before the transaction context; if either throws, the catch
			// rolls back the transaction.
			this.getItemContext().commit();
			TransactionContext.commit();
			// 201 Created is set only after both commits succeed; on failure the status is left to
			// handleException.
			this.getResponse().setStatus(Status.SUCCESS_CREATED);
		} catch (Exception ex) {
			// Any exception, including a body that does not deserialize to a SpaceUser, rolls back
			// and goes to handleException, and close still runs in finally.
			TransactionContext.rollback();
			handleException("创建Item时出现异常", ex);
			return;
		} finally {
			TransactionContext.close();
		}
	}
	@Override
	public void storeRepresentation(Representation entity)
			throws ResourceException {
		throw new RuntimeException("Not Implemented");
	}
	@Override
	protected void removeItem() {
		
	}
	@Override
	public void removeRepresentations() throws ResourceException {
		try {
			TransactionContext.begin();
			TransactionContext.setSecurityContext(this.getSecurityContext());
			// The item to delete is taken from the request body, not from the URI, so clients must
			// send the serialized SpaceUser.
			SpaceUser item = (SpaceUser) this.getItemContext().deserialize
					(streamToString(this.getRequest().getEntity().getStream()));
			this.getItemContext().delete(item);
			this.getItemContext().commit();
			TransactionContext.commit();
			// Deletion answers 200 OK, whereas creation answers 201.
			this.getResponse().setStatus(Status.SUCCESS_OK);
		} catch (Exception ex) {
			TransactionContext.rollback();
			handleException("创建Item时出现异常", ex);
			return;
		} finally {
			TransactionContext.close();
		}
	}
}
