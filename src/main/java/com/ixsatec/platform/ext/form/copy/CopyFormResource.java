/*
 * Handles a POST that copies a form into a space, taking the space id from the route attributes
 * and the form id from the posted field formId. The copy runs inside a global TransactionContext
 * transaction. Success answers 201 with the new form id as plain text. Failure rolls back, reloads
 * the database model from the connection and reports the error. Reading and storing throw.
 */
package com.ixsatec.platform.ext.form.copy;

import com.ixsatec.platform.database.DatabaseModel;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

public class CopyFormResource extends ItemResource {
	private String formId;
	private String spaceId;
	
	public CopyFormResource(Context context, Request request, Response response) {
		super(context, request, response);	
		spaceId = (String)request.getAttributes().get("spaceId");
		
		// Built from the Form directory with an empty Groovy binding.
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Form"), new Binding());
		setItemContext(itemContext);
	}

	@Override
	public void acceptRepresentation(Representation entity) throws ResourceException {
		try {
			formId = getRequest().getEntityAsForm().getFirstValue("formId");	
			
			// The transaction is begun and flagged global before the copy, commit is followed by
			// execute, and the finally block closes the context on every path.
			TransactionContext.begin();
			TransactionContext.setGlobalTransactionFlag();

			String newFormId = CopyForm.copy(formId, spaceId, getNickName(), getDigitalID());

			TransactionContext.commit();
			TransactionContext.execute();					
			
			getResponse().setStatus(Status.SUCCESS_CREATED);
			getResponse().setEntity(newFormId, MediaType.TEXT_PLAIN);
		} catch(Exception ex) {
			TransactionContext.rollback();
			// Reloads the database model from the same connection after rollback, before the error
			// is reported.
			DatabaseModel.getInstance().reloadModel(TransactionContext.getConnection());
			
			handleException("创建表单时出现异常", ex);
		} finally {
			TransactionContext.close();
		}
	}

	/**
	 * Deletion is a no-op, unlike the other unsupported operations, which throw.
	 */
	protected void removeItem() {
	}	

	protected Representation representItem(Variant variant) {
		throw new RuntimeException("Not Implemented");
	}

	public void storeRepresentation(Representation entity)
			throws ResourceException {
		throw new RuntimeException("Not Implemented");
	}
	
	public void removeRepresentations() throws ResourceException {
		throw new RuntimeException("Not Implemented");
	}
}
