/*
 * Read-only REST resource that reports whether two form records are linked many-to-many. It
 * answers with the plain-text body "true" or "false". The forms and record ids come from request
 * attributes set when the resource is built.
 */
package com.ixsatec.platform.ext.form.relation.manytomany;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.model.base.ItemResource;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class ManyToManyCheck extends ItemResource {
	private String sourceFormId;
	private String targetFormId;
	private String sourceRecordId;
	private String targetRecordId;

	public ManyToManyCheck(Context context, Request request, Response response) {
		super(context, request, response);

		// All four ids are read from request attributes; a missing one stays null.
		this.sourceFormId = ((String) request.getAttributes().get("sourceFormId"));
		this.targetFormId = ((String) request.getAttributes().get("targetFormId"));
		this.sourceRecordId = ((String) request.getAttributes().get("sourceRecordId"));
		this.targetRecordId = ((String) request.getAttributes().get("targetRecordId"));

		// Marks the resource as not modifiable, so only reads are offered.
		super.setModifiable(false);
	}

	protected void removeItem() {
		throw new RuntimeException("该方法未实现");
	}

	/**
	 * Loads both forms, then loads each record through its own record context using the given id.
	 * The loaded records are passed to isRelated, and the boolean becomes a UTF-8 text reply.
	 */
	protected Representation representItem(Variant variant) {
		Representation result = null;
		Form f1 = Form.load(this.sourceFormId);
		Form f2 = Form.load(this.targetFormId);
		Record r1 = new Record(f1);
		r1.setId(this.sourceRecordId);
		r1 = (Record) r1.getContext().load(r1);
		Record r2 = new Record(f2);
		r2.setId(this.targetRecordId);
		r2 = (Record) r2.getContext().load(r2);
		result = new StringRepresentation(ManyToManyOperator.isRelated(r1, r2) + "", MediaType.TEXT_PLAIN);
		result.setCharacterSet(CharacterSet.UTF_8);
		return result;
	}
}
