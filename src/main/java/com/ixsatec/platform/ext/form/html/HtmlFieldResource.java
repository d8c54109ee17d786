/*
 * Serves the HTML content of one field of a form record as a read-only REST resource. The
 * constructor reads the record id, form id, action and field name from the request attributes and
 * builds the item context. representItem then loads the form, loads the record through that
 * context and returns the field's attachment content as UTF-8 text/html. Deleting is not
 * supported.
 */
package com.ixsatec.platform.ext.form.html;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class HtmlFieldResource extends ItemResource {
	private String recordId;
	private String formId;
	private String action;
	private String fieldName;

	public HtmlFieldResource(Context context, Request request,
			Response response) {
		super(context, request, response);
		// Each attribute is read once per request; a missing one is stored as null and is only
		// used when the item is represented.
		recordId = (String) (request.getAttributes().get("recordId"));
		formId = (String) (request.getAttributes().get("formId"));
		action = (String) (request.getAttributes().get("action"));
		fieldName = (String) (request.getAttributes().get("fieldName"));
		
		// The context comes from the "Record" directory and gets a fresh, empty Groovy Binding, so
		// no script variables carry over between requests.
		ItemContext itemContext = ItemContextBuilder.createItemContext(
		ContextDirectory.getDirectory("Record"), new Binding());
		setItemContext(itemContext);	
		
		// Marked unmodifiable, so this resource only answers reads.
		this.setModifiable(false);
	}
	
	/**
	 * 处理GET请求
	 */
	@Override
	protected Representation representItem(Variant variant) {
		Representation result = null;

		// Only the id and action are set on the new record before loading; the context's load is
		// expected to fill in the rest, including attachments.
		Form f = Form.load(formId);
		Record r = new Record(f);
		r.setId(recordId);
		r.setAction(action);

		// The loaded record replaces the skeleton record, and the field content is read from the
		// loaded one.
		r = (Record) getItemContext().load(r);
		
		result = new StringRepresentation(
				r.getAttachmentContent(fieldName),
				MediaType.TEXT_HTML);
		// The charset is set explicitly so the HTML string is encoded as UTF-8 whatever the
		// client's defaults are.
		result.setCharacterSet(CharacterSet.UTF_8);
			
		return result;
	}

	@Override
	protected void removeItem() {
		// Any delete request ends in this runtime exception.
		throw new RuntimeException("Not Implemented");
	}
}
