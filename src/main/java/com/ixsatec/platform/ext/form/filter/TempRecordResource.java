/*
 * Stages a record in memory over HTTP. A POST body is deserialized into a Record and stored in
 * TempRecord under a new random UUID, and that id is returned as plain UTF-8 text. A DELETE
 * removes the record named by the tempRecordId path attribute. PUT, item removal and GET throw.
 */
package com.ixsatec.platform.ext.form.filter;

import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;

import groovy.lang.Binding;

import java.util.UUID;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class TempRecordResource extends ItemResource {
	private String tempRecordId;
	
	public TempRecordResource(Context context, Request request,
			Response response) {
		super(context, request, response);
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Record"), new Binding());
		setItemContext(itemContext);
		
		// Only the DELETE path reads this; a POST creates its own id.
		tempRecordId = (String)request.getAttributes().get("tempRecordId");
	}

	@Override
	public void acceptRepresentation(Representation entity)
			throws ResourceException {
		try {
			String xml = streamToString(entity.getStream());
			Record r = (Record) getItemContext().deserialize(xml);
			
			// Each post gets a fresh random UUID, so concurrent posts do not share a map key.
			String id = UUID.randomUUID().toString();
			TempRecord.put(id, r);
			
			Representation result = new StringRepresentation(id,MediaType.TEXT_PLAIN);
			result.setCharacterSet(CharacterSet.UTF_8);
			getResponse().setStatus(Status.SUCCESS_OK);
			getResponse().setEntity(result);
			
		} catch (Exception ex) {
			handleException("TempRecordResource.acceptRepresentation", ex);
		} finally {
			// Closes the transaction context whether or not storing succeeded.
			TransactionContext.close();
		}
	}
	
	@Override
	public void storeRepresentation(Representation entity)
			throws ResourceException {
		throw new RuntimeException("该方法未实现");
	}
	
	@Override
	protected void removeItem() {
		throw new RuntimeException("该方法未实现");
	}
	
	@Override
	public void removeRepresentations() throws ResourceException {
		// Any failure is swallowed, including the exception ConcurrentHashMap throws for a null
		// id, so the reply is 200 even when nothing was removed; an unknown id likewise just
		// returns 200.
		try{
			TempRecord.delete(tempRecordId);
		}catch(Exception ex){
			
		}
		
		getResponse().setStatus(Status.SUCCESS_OK);
	}

	@Override
	protected Representation representItem(Variant variant) {
		throw new RuntimeException("该方法未实现");
	}
}
