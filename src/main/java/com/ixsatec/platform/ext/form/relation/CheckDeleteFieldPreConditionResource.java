/*
 * Read-only Restlet resource that runs DeleteFieldPreConditionCheckr.check for the formId and
 * fieldName taken from the request's route attributes and answers as text/xml. The response body
 * is the string returned by the check, or empty when the check returns null. Removal throws a
 * RuntimeException.
 */
package com.ixsatec.platform.ext.form.relation;

import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class CheckDeleteFieldPreConditionResource extends ItemResource{
	private String formId;
	private String fieldName;
	public CheckDeleteFieldPreConditionResource(Context context, Request request,
			Response response) {
		super(context, request, response);
		// Marks the resource as not modifiable for the ItemResource base.
		this.setModifiable(false);
		this.formId = (String)request.getAttributes().get("formId");
		this.fieldName = (String)request.getAttributes().get("fieldName");
		// The item context is built from the "Form" context directory with an empty Groovy
		// Binding.
		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Form"),new Binding());
		this.setItemContext(itemContext);
	}
	protected void removeItem(){
		throw new RuntimeException("该方法未实现");
	}
	protected Representation representItem(Variant variant){
		Representation result = null;
		try{
			DeleteFieldPreConditionCheckr dfcc = new DeleteFieldPreConditionCheckr();
			String formLabel;
			// A non-null result becomes the body; null becomes an empty string, so the client gets
			// a text/xml body in both cases.
			if((formLabel = dfcc.check(this.formId, this.fieldName)) != null)
				result = new StringRepresentation(formLabel, MediaType.TEXT_XML);
			else
				result = new StringRepresentation("", MediaType.TEXT_XML);
		}catch(Exception ex){
			// The error goes to handleException, and result stays null, so null is returned.
			handleException(ex.getMessage(), ex);
		}
		return result;
	}
}
