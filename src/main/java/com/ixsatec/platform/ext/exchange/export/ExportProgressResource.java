/*
 * Reports the progress of a data export over HTTP as a small XML entry and lets a client cancel
 * the export. Both handlers look the task up by its taskId path attribute through
 * ExportExcecutor.getTask and answer 404 when no task is found. A GET builds the XML from the
 * task's progress counters and its last log line. A PUT whose action attribute is cancel calls the
 * task's cancel method.
 */
package com.ixsatec.platform.ext.exchange.export;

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

public class ExportProgressResource extends Resource {
	/**
	 * Both fields are read once, from the request attributes that routing fills in, so each
	 * request gets its own values.
	 */
	private String taskId;
	private String action;

	public ExportProgressResource(Context context, Request request, Response response) {
		super(context, request, response);
		// Only text/xml is offered, so represent is always asked for that variant.
		getVariants().add(new Variant(MediaType.TEXT_XML));
		// Without this flag Restlet rejects PUT, and storeRepresentation would never run.
		setModifiable(true);

		taskId = (String) request.getAttributes().get("taskId");
		action = (String) request.getAttributes().get("action");
	}

	@Override
	public Representation represent(Variant variant) throws ResourceException {
		Representation result = null;
		DataExporter de = ExportExcecutor.getTask(taskId);
		// An unknown task id gives 404 with no body.
		if (de == null) {
			getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}

		StringBuffer xml = new StringBuffer();
		xml.append("<entry>");
		xml.append("<id></id>");
		xml.append("<updated></updated>");
		xml.append("<created></created>");
		xml.append("<content type=\"xml\">");
		xml.append("<progress>");

		xml.append("<status>");
		xml.append(de.getProgress().getStatus());
		xml.append("</status>");
		xml.append("<finished>");
		xml.append(de.getProgress().isFinished());
		xml.append("</finished>");
		xml.append("<corrupted>");
		xml.append(de.getProgress().isCorrupted());
		xml.append("</corrupted>");
		xml.append("<totalLines>");
		xml.append(de.getProgress().getTotalRecords());
		xml.append("</totalLines>");
		xml.append("<successCounter>");
		xml.append(de.getProgress().getSuccessCounter());
		xml.append("</successCounter>");
		xml.append("<failCounter>");
		xml.append(de.getProgress().getFailCounter());
		xml.append("</failCounter>");
		xml.append("<consumedTime>");
		xml.append(de.getProgress().getConsumedTime());
		xml.append("</consumedTime>");
		xml.append("<leftTime>");
		xml.append(de.getProgress().getEstimateLeftTime());
		xml.append("</leftTime>");

		xml.append("</progress>");

		xml.append("<log>");
		// The ampersand is replaced first, so the entities added for angle brackets are not
		// escaped a second time.
		xml.append(de.getLogger().getLastLogInfo().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		xml.append("</log>");

		xml.append("</content>");
		xml.append("</entry>");

		result = new StringRepresentation(xml.toString(), MediaType.TEXT_XML);
		result.setCharacterSet(CharacterSet.UTF_8);
		return result;
	}

	@Override
	public void storeRepresentation(Representation entity) throws ResourceException {
		System.out.println(taskId);
		DataExporter de = ExportExcecutor.getTask(taskId);
		if (de == null) {
			getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return;
		}

		System.out.println(action);
		// The request body is ignored. Any action other than cancel, or none, leaves the task
		// running with the default status.
		if ("cancel".equals(action)) {
			de.cancel();

		}
	}

}
