/*
 * Serves one stored text preference per user, identified by the "key" routing attribute together
 * with the current user's id. A store request saves the whole request body as the value through
 * UserPreferenceOperator, a read returns the stored value as UTF-8 text/xml, and a remove deletes
 * it. Each operation builds the same PrefIdentity from key and user id, so a user only reaches
 * their own entries. Store and remove close the TransactionContext in finally blocks whether or
 * not persistence succeeded.
 */
package com.ixsatec.platform.ext.preference;

import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;

import groovy.lang.Binding;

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

/**
 * 用户偏好设置resource
 *
 */
public class UserPreferencesResource extends ItemResource {

	private String key;
	
	public UserPreferencesResource(Context context, Request request,Response response) {
		super(context, request, response);
		
		// Taken from the route's attributes, so the URL template must define a "key" variable; if
		// it is absent, key stays null and is used as is.
		key =  (String) request.getAttributes().get("key");
		// The item context is built over the "Form" directory with an empty Binding.
		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Form"), new Binding());
		setItemContext(itemContext);				
	}
	
	@Override
	public void acceptRepresentation(Representation entity)throws ResourceException {
		throw new RuntimeException("Not Implemented");
	}

	@Override
	public void storeRepresentation(Representation entity)throws ResourceException {
		try {
			// The body is stored verbatim with no parsing, so any text, including an empty body,
			// becomes the value.
			String value = streamToString(entity.getStream());
			PrefIdentity pi = new PrefIdentity(key,getSecurityContext().getUserId());
			UserPreference up = new UserPreference();
			up.setId(pi);
			up.setValue(value);
			UserPreferenceOperator.getInst().save(up);
			this.getResponse().setStatus(Status.SUCCESS_OK);
		} catch (Exception ex) {
			// Any exception from reading, building or saving is passed to handleException, and the
			// transaction is still closed below.
			this.handleException("修改Item时出现异常", ex);
		} finally{
			TransactionContext.close();
		}
	}

	@Override
	protected Representation representItem(Variant variant) {
		Representation result = null;
		PrefIdentity pi = new PrefIdentity(key,getSecurityContext().getUserId());
		UserPreference up = UserPreferenceOperator.getInst().get(pi);
		// With no stored preference the response body is an empty string rather than a not-found
		// status.
		String value = "";
		if(up!=null){
			value = up.getValue();
		}
		result = new StringRepresentation(value, MediaType.TEXT_XML);
		result.setCharacterSet(CharacterSet.UTF_8);				
		return result;
	}

	@Override
	protected void removeItem(){
		//not used here
	}
	
	@Override
	public void removeRepresentations() throws ResourceException {
		try {
			PrefIdentity pi = new PrefIdentity(key,getSecurityContext().getUserId());
			// Deletion uses the same key and user id pair that store and read build.
			UserPreferenceOperator.getInst().delete(pi);			
			this.getResponse().setStatus(Status.SUCCESS_OK);
		} catch (PersistenceException ex) {
			ex.printStackTrace();
			this.handleException("删除Item时出现异常", ex);
		} finally {
			TransactionContext.close();
		}
	}	
}
