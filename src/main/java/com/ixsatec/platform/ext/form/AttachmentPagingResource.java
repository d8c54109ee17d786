/*
 * Restlet resource that returns one page of a record's attachments for a single field as UTF-8
 * plain text. The constructor reads the record id, form id, field name and the start and limit
 * values from request attributes, and installs a Record item context. representItem loads the
 * form, builds a Record that carries only the form and id, resolves its VirtualRecord, and
 * serializes the requested slice.
 */
package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.ext.form.relation.record.VirtualRecord;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecordOperator;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecordSerializer;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class AttachmentPagingResource extends ItemResource {
	private String recordId;
	private String formId;
	private String fieldName;
	private int start;
	private int limit;

	public AttachmentPagingResource(Context context, Request request,
			Response response) {
		super(context, request, response);
		recordId = (String) request.getAttributes().get("recordId");
		formId = (String) request.getAttributes().get("formId");
		fieldName = (String) request.getAttributes().get("fieldName");
		// parseInt throws when limit or start is missing or non-numeric, so construction fails
		// before any query runs.
		limit = Integer
				.parseInt((String) request.getAttributes().get("limit"));
		start = Integer
				.parseInt((String) request.getAttributes().get("start"));

		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Record"), new Binding());
		this.setItemContext(itemContext);
	}

	public void storeRepresentation(Representation entity)
			throws ResourceException {
	}

	protected Representation representItem(Variant variant) {
		try {
			Representation result = null;

			// The caller's security context is installed before the form and record loads that
			// follow.
			TransactionContext.setSecurityContext(this.getSecurityContext());
			Form form = Form.load(formId);
			Record record = new Record(form);
			record.setId(recordId);
			VirtualRecord vr = VirtualRecordOperator.getVirtualRecord(record, false);
			
			// start and limit go through unchanged; the serializer decides how the page is cut
			// from the field's attachments.
			result = new StringRepresentation(VirtualRecordSerializer.serializePartAttachments(vr, fieldName, start, limit),
					MediaType.TEXT_PLAIN);
			
			result.setCharacterSet(CharacterSet.UTF_8);

			return result;
		} catch (Exception ex) {
			// Any exception is passed to handleException instead of escaping the method.
			return handleException("查询Item时出现异常", ex);
		}
	}

	protected void removeItem() {
	}

	public void removeRepresentations() throws ResourceException {
	}
}
