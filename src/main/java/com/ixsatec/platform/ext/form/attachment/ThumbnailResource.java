/*
 * Serves the stored PNG thumbnail of one attachment over HTTP, read-only. The constructor copies
 * the route attributes and sets up a Record item context. represent looks up the thumbnail by
 * attachmentId in FileDatabase and streams it, handing the open connection to the response
 * representation.
 */
package com.ixsatec.platform.ext.form.attachment;

import com.ixsatec.platform.ext.form.storage.FileWriter;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.restlet.OutputStreamRepresentation;

import groovy.lang.Binding;

import java.io.InputStream;
import java.sql.Connection;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

public class ThumbnailResource extends ItemResource {
	private String spaceId;
	private String formId;
	private String recordId;
	private String fieldName;
	private String attachmentId;


	public ThumbnailResource(Context context, Request request,
			Response response) {
		super(context, request, response);

		// Route attributes, null when the route lacks them; of these, only attachmentId is read in
		// represent.
		spaceId =(String) request.getAttributes().get("spaceId");
		formId=(String) request.getAttributes().get("formId");
		recordId=(String) request.getAttributes().get("recordId");
		fieldName=(String) request.getAttributes().get("fieldName");
		attachmentId=(String) request.getAttributes().get("attachmentId");
		ItemContext itemContext=ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Record"), new Binding());
		setItemContext(itemContext);
		setModifiable(false);
	}

	//下载附件
	@Override
	public Representation represent(Variant variant) throws ResourceException {
		OutputStreamRepresentation result=null;
		Connection con=null;
		try {
			con=FileDatabase.get().getConnection();
			InputStream is=FileDatabase.get().loadThumbnail(attachmentId,con);
			// With no thumbnail, no representation will take over the connection, so it is closed
			// here and 404 is returned.
			if (is==null) {
				FileDatabase.get().close(con);
				getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				return null;
			}
			result=new OutputStreamRepresentation(MediaType.valueOf(MediaType.IMAGE_PNG.toString()));
			// The representation takes over the connection so that it stays open while the stream
			// is written after this method returns; the finally block does not close it.
			result.setConnection(con);
			FileWriter fw=new FileWriter();
			fw.setIs(is);
			result.setWriter(fw);
		} catch (Exception ex) {
			// On failure, result stays null unless handleException throws.
			handleException("下载Item时出现异常",ex);
		}finally{
			// Runs on every path, including the 404 return, and closes only the item context.
			getItemContext().close();
		}
		return result;
	}

	@Override
	protected void removeItem() {
		throw new RuntimeException("该方法未实现");
	}

	

	@Override
	protected Representation representItem(Variant variant) {
		throw new RuntimeException("该方法未实现");
	}

}
