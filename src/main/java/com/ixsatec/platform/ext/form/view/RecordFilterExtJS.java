/*
 * A Restlet resource that answers reads with an empty UTF-8 XML document and turns any exception
 * raised meanwhile into an XML error body with status 500.
 */
package com.ixsatec.platform.ext.form.view;

import com.ixsatec.platform.model.exception.DefaultItemExceptionHandler;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.model.exception.ItemExceptionHandler;
import com.ixsatec.platform.model.exception.UnknownException;
import com.ixsatec.platform.model.exception.UnknownExceptionHandler;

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

public class RecordFilterExtJS extends Resource {

	/**
	 * Offers only a TEXT_XML variant; setModifiable(false) marks the resource as read-only to the
	 * Restlet base class.
	 */
	public RecordFilterExtJS(Context context, Request request, Response response) {
		super(context, request, response);

		// This representation has only one type of representation.
		getVariants().add(new Variant(MediaType.TEXT_XML));

		// This representation is readable but not modifiable
		setModifiable(false);
	}

	@Override
	public Representation represent(Variant variant) throws ResourceException {
		try {
			Representation result = null;
			// The body is always an empty string.
			result = new StringRepresentation("", MediaType.TEXT_XML);
			result.setCharacterSet(CharacterSet.UTF_8);

			return result;
		} catch (Exception ex) {
			// Returns null after handleException has already set the status and entity on the
			// response.
			handleException("获取记录查询面板失败", ex);
			return null;
		}
	}

	// 输出错误信息并设置错误状态码
	protected void handleException(String message, Exception ex) {
		Representation result = null;
		// An ItemException is serialized by the default item handler; any other exception is
		// wrapped in an UnknownException carrying the message, so it is serialized as XML too.
		if (ex instanceof ItemException) {
			ItemExceptionHandler handler = new DefaultItemExceptionHandler();
			handler.handle((ItemException) ex);
			result = new StringRepresentation(
					handler.serialize((ItemException) ex), MediaType.TEXT_XML);
		} else {
			UnknownException ue = new UnknownException(message, ex);
			UnknownExceptionHandler handler = new UnknownExceptionHandler();
			handler.handle(ue);
			result = new StringRepresentation(handler.serialize(ue),
					MediaType.TEXT_XML);
		}
		// The status is 500 whichever kind of exception occurred.
		getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
		getResponse().setEntity(result);
	}

}
