/*
 * Restlet resource that reports on and controls a running form import, looked up by the taskId
 * path attribute. represent fetches the ProgressReader from ImportFormExcecutor and returns a
 * small XML entry holding the status, finished and corrupted flags and the escaped last log line.
 * storeRepresentation forwards an action of "cancel" to the reader. Both answer 404 when no task
 * is registered under the id.
 */
package com.ixsatec.platform.ext.form.relation.mft.progress;

import com.ixsatec.platform.ext.form.relation.mft.ImportFormExcecutor;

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

public class ImportFormProgressResource extends Resource {

	private String taskId;

	private String action;

	public ImportFormProgressResource(Context context, Request request,
			Response response) {
		super(context, request, response);
		getVariants().add(new Variant(MediaType.TEXT_XML));
		setModifiable(true);
		// Both values are read once here, so represent and storeRepresentation act on the task
		// named in the request path.
		taskId = (String) request.getAttributes().get("taskId");
		action = (String) request.getAttributes().get("action");
	}

	public Representation represent(Variant variant) throws ResourceException {
		try {
			Representation result = null;
			ProgressReader pr = null;
			// A missing id ends the call with 404 and no body.
			pr = ImportFormExcecutor.getTask(taskId);
			if (pr == null) {
				this.getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				return null;
			}

			StringBuffer xml = new StringBuffer();
			xml.append("<entry>");
			xml.append("<id></id>");
			xml.append("<updated></updated>");
			xml.append("<created></created>");
			xml.append("<content type=\"xml\">");
			xml.append("<progress>");
			xml.append("<status>").append(pr.getProgress().getStatus()).append("</status>");
			xml.append("<finished>").append(pr.getProgress().isFinished()).append("</finished>");
			xml.append("<corrupted>").append(pr.getProgress().isCorrupted()).append("</corrupted>");
			xml.append("</progress>");
			xml.append("<log>");
			// The & is replaced first so the entities added by the later replacements are not
			// escaped again, e.g. "a<b&c" becomes "a&lt;b&amp;c".
			xml.append(pr.getLogger().getLastLogInfo().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
			xml.append("</log>");
			xml.append("</content>");
			xml.append("</entry>");

			result = new StringRepresentation(xml.toString(),
					MediaType.TEXT_XML);
			result.setCharacterSet(CharacterSet.UTF_8);
			return result;

		} catch (Exception ex) {
			// Any failure while building, such as a null progress or logger, is printed and
			// answered with no representation.
			ex.printStackTrace();
			return null;
		}
	}

	public void storeRepresentation(Representation entity)
			throws ResourceException {
		ProgressReader pr = null;
		pr = ImportFormExcecutor.getTask(taskId);
		if (pr == null) {
			this.getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return;
		}
		// Any other action leaves the task untouched.
		if ("cancel".equals(action))
			pr.cancel();
	}

}
