/*
 * Acts as a Restlet resource for form export that refuses both reading and posting by throwing,
 * while its constructor still captures route attributes and builds an item context. Its redirect
 * helper sends the client to one of several import pages with a See Other redirect. The page is
 * chosen by typeId and recursive, and an error message is passed back as a query parameter.
 */
package com.ixsatec.platform.ext.form.export;

import com.ixsatec.platform.ext.form.FormsResource;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import java.net.URLEncoder;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

public class ExportForm extends FormsResource {
	private String formId;
	private String typeId;
	private String spaceId;
	/**
	 * Selects the redirect target: 1 picks the r-prefixed import page, 2 picks the application
	 * import page (only when typeId is form), and any other value picks the plain import page.
	 */
	private int recursive = 0;
	private String exportType;

	public ExportForm(Context context, Request request, Response response) {
		super(context, request, response);
		// Each attribute is null when the route does not define it; typeId must be set before
		// redirect runs, or its equals call fails and the error is rethrown wrapped.
		this.formId = ((String) request.getAttributes().get("formId"));
		this.typeId = ((String) request.getAttributes().get("typeId"));
		this.spaceId = ((String) request.getAttributes().get("spaceId"));
		this.exportType = ((String) request.getAttributes().get("exportType"));
		// The item context comes from the directory registered under Form, with an empty Groovy
		// binding so no variables are preset in it.
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Form"), new Binding());
		setItemContext(itemContext);
	}

	public void acceptRepresentation(Representation entity)
			throws ResourceException {
		// Posting always fails with an unchecked exception rather than a ResourceException.
		throw new RuntimeException("此版本不能直接导出表单定义");
	}

	protected void redirect(String formId, String errors) {
		try {
			// A typeId other than form or field sends no redirect and leaves the response as it
			// was.
			if (this.typeId.equals("form")) {
				if (recursive == 1) {
					// Only the msg value is URL-encoded, and null errors are sent as an empty
					// string; for example, errors "bad name" becomes msg=bad+name, while formId
					// and spaceId are appended as given.
					this.getResponse().redirectSeeOther(
							"/magicflu/html/form/mft/rimportform.jsp?fileId="
									+ formId + "&spaceId=" + this.spaceId
									+ "&msg="
									+ URLEncoder
											.encode(errors == null ? "" : errors,
													"UTF-8"));
				} else if (recursive == 2) {
					this.getResponse().redirectSeeOther(
							"/magicflu/html/app/importapp.jsp?fileId=" + formId
									+ "&spaceId=" + this.spaceId + "&msg="
									+ URLEncoder
											.encode(errors == null ? "" : errors,
													"UTF-8"));
				} else {
					this.getResponse().redirectSeeOther(
							"/magicflu/html/form/mft/importform.jsp?fileId="
									+ formId + "&spaceId=" + this.spaceId
									+ "&msg="
									+ URLEncoder
											.encode(errors == null ? "" : errors,
													"UTF-8"));
				}
			} else if (this.typeId.equals("field")) {
				if (recursive == 1) {
					this.getResponse().redirectSeeOther(
							"/magicflu/html/form/mft/rimportformfield.jsp?fileId="
									+ formId + "&spaceId=" + this.spaceId
									+ "&msg="
									+ URLEncoder
											.encode(errors == null ? "" : errors,
													"UTF-8"));
				} else {
					this.getResponse().redirectSeeOther(
							"/magicflu/html/form/mft/importformfield.jsp?fileId="
									+ formId + "&spaceId=" + this.spaceId
									+ "&msg="
									+ URLEncoder
											.encode(errors == null ? "" : errors,
													"UTF-8"));
				}
			}
		} catch (Exception ex) {
			// Encoding and redirect failures are rethrown unchecked.
			throw new RuntimeException(ex);
		}
	}

	protected Representation representItem(Variant variant) {
		// Reading is refused in the same way as posting.
		throw new RuntimeException("此版本不能直接导出表单定义");
	}

	/**
	 * Removing and storing are accepted and do nothing.
	 */
	public void removeRepresentations() throws ResourceException {
	}

	public void storeRepresentation(Representation entity)
			throws ResourceException {
	}
}
