/*
 * Restlet resource for one form's serial record, with the form taken from the "formId" URI
 * attribute. GET serializes SerialNoFactory.getSerial(formId) to UTF-8 XML through
 * SerialNoSerializer. PUT deserializes an XML body and passes it to SerialNoFactory.modifySerial
 * between TransactionContext.begin and commit, and rolls back on any failure. Errors become a 500
 * response with an XML body built by the exception handlers. POST and DELETE are accepted and do
 * nothing.
 */
package com.ixsatec.platform.ext.form.serial;

import com.ixsatec.platform.model.exception.DefaultItemExceptionHandler;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.model.exception.ItemExceptionHandler;
import com.ixsatec.platform.model.exception.UnknownException;
import com.ixsatec.platform.model.exception.UnknownExceptionHandler;
import com.ixsatec.platform.runtime.TransactionContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class SerialResource extends Resource{
	
	private String formId;
	
	public SerialResource(Context context, Request request, Response response){
		super(context, request, response);
		getVariants().add(new Variant(MediaType.TEXT_XML));
		// Marks the resource as modifiable, which Restlet requires before it routes PUT, POST or
		// DELETE to the handlers below.
		setModifiable(true);	
		formId = (String)request.getAttributes().get("formId");
	}
	
	/**
	 * On failure result stays null and the error entity has already been put on the response by
	 * handleException; the transaction context is closed either way.
	 */
	public Representation represent(Variant variant) throws ResourceException {
		Representation result = null;
		try {
			SerialNo sn = SerialNoFactory.getSerial(formId);
			result = new StringRepresentation(SerialNoSerializer.serialize(sn), MediaType.TEXT_XML);
			result.setCharacterSet(CharacterSet.UTF_8);
		} catch (Exception ex) {
			handleException("获取Item时出现异常",ex);
		}finally{
			TransactionContext.close();
		}
		return result;
	}
	
	/**
	 * The record written is whatever the XML deserializes to; the formId from the URI is not used
	 * on this path.
	 */
	public void storeRepresentation(Representation entity) throws ResourceException {
		try{
			TransactionContext.begin();
			String xml = streamToString(entity.getStream());
			SerialNo sn = SerialNoSerializer.deserialize(xml);
			SerialNoFactory.modifySerial(sn);
			TransactionContext.commit();
			getResponse().setStatus(Status.SUCCESS_OK);				
		}catch(Exception ex){
			TransactionContext.rollback();
			handleException("修改序列号时出现异常",ex);	
		}
		finally{
			TransactionContext.close();
		}
	}
	
	public void removeRepresentations() throws ResourceException {
	}
	
	public void acceptRepresentation(Representation entity)throws ResourceException {
	}
	
	/**
	 * ItemException gets the default item handler; anything else is wrapped in an UnknownException
	 * carrying the given message. Both cases answer with status 500 and a UTF-8 XML entity.
	 */
	protected void handleException(String message, Exception ex) {
		Representation result = null;		
		if(ex instanceof ItemException) {
			ItemExceptionHandler handler = new DefaultItemExceptionHandler();
			handler.handle((ItemException)ex);
			result = new StringRepresentation(handler.serialize((ItemException)ex), MediaType.TEXT_XML);
		} else {
			UnknownException ue = new UnknownException(message,ex);
			UnknownExceptionHandler handler = new UnknownExceptionHandler();
			handler.handle(ue);
			result = new StringRepresentation(handler.serialize(ue), MediaType.TEXT_XML);
		}
		result.setCharacterSet(CharacterSet.UTF_8);
		getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
		getResponse().setEntity(result);
	}
	
	/**
	 * Decodes the body as UTF-8 line by line and appends "\n" after each line, so CRLF endings
	 * become "\n" and a trailing newline is always added; an empty stream gives "".
	 */
	protected String streamToString(InputStream stream) throws IOException {
		StringBuffer sb = new StringBuffer();
		InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
		BufferedReader br = new BufferedReader(reader);
		String line = br.readLine();
		while(line != null){
			sb.append(line + "\n");
			line = br.readLine();
		}
		return sb.toString();
	}
}
