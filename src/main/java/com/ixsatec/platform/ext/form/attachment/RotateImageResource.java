/*
 * Rotates a stored image attachment by the angle given in the route. `acceptRepresentation` loads
 * the attachment over one file-database connection and closes its content stream and that
 * connection. It then calls `rotate` with a fresh connection. Errors are reported as a 200
 * response carrying the exception message. The item context and connection are closed in
 * `finally`.
 */
package com.ixsatec.platform.ext.form.attachment;

import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import java.sql.Connection;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class RotateImageResource extends ItemResource {
	private String spaceId;
	private String formId;
	private String recordId;
	private String attachmentId;
	private String fieldName;
	private String degree;

	public RotateImageResource(Context context, Request request,Response response) {
		super(context, request, response);
		spaceId =(String) request.getAttributes().get("spaceId");
		formId=(String) request.getAttributes().get("formId");
		recordId=(String) request.getAttributes().get("recordId");
		attachmentId=(String) request.getAttributes().get("attachmentId");
		fieldName=(String) request.getAttributes().get("fieldName");
		// The angle stays the raw route string and is passed unchanged to `Attachment.rotate`.
		degree=(String) request.getAttributes().get("degree");
		ItemContext itemContext=ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Record"), new Binding());
		setItemContext(itemContext);
	}
	@Override
	public void storeRepresentation(Representation entity)
			throws ResourceException {
		throw new RuntimeException("该方法未实现");
	}
	
	@Override
	public void acceptRepresentation(Representation entity) throws ResourceException {
		// Both user lookups are called for their effect only, and their results are dropped.
		super.getNickName();//获取昵称
		super.getDigitalID();//获取构造者ID
		Connection con=FileDatabase.get().getConnection();

		try {
			Attachment att=new Attachment(formId, recordId, fieldName);
			att.setId(attachmentId);
			// The attachment is loaded first so that `rotate` works on its stored record, not just
			// the IDs set above.
			att.readAttachment(con);
			att.closeContentStream();
			
			// The first connection is returned before a new one is taken, so the rotate step runs
			// on its own connection. The `finally` block closes whichever connection `con` holds
			// last.
			FileDatabase.get().close(con);
			con=FileDatabase.get().getConnection();

			att.rotate(degree,con);
			getResponse().setStatus(Status.SUCCESS_OK);
			
		} catch (Exception ex) {
			// As with uploads, errors keep status 200, and the body holds the exception message
			// instead of being empty.
			getResponse().setStatus(Status.SUCCESS_OK);
			StringRepresentation r = new StringRepresentation(ex.getMessage());
			r.setCharacterSet(CharacterSet.UTF_8);
			getResponse().setEntity(r);
		}finally{
			getItemContext().close();
			FileDatabase.get().close(con);
		}
	}
	
	

	@Override
	protected Representation representItem(Variant variant) {
		throw new RuntimeException("该方法未实现");
	}

	@Override
	protected void removeItem() {
		throw new RuntimeException("该方法未实现");
	}
}
