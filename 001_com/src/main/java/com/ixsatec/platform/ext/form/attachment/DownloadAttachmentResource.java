/*
 * Streams one stored attachment to the client as a download. The constructor reads the form,
 * record, field and attachment ids from the route and marks the resource as not modifiable.
 * represent loads the entry's metadata and opens its file through Attachment.readAttachment, then
 * hands the open stream to a FileWriter that the OutputStreamRepresentation uses to write the
 * response. The item-level representItem and removeItem are not supported and throw.
 */
package com.ixsatec.platform.ext.form.attachment;

import com.ixsatec.platform.ext.form.storage.FileWriter;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.restlet.OutputStreamRepresentation;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

/**
 * 附件下载访问类.
 * 
 */

public class DownloadAttachmentResource extends ItemResource {
	
	private String spaceId;
	private String formId;
	private String recordId;
	private String fieldName;
	private String attachmentId;
	
	public DownloadAttachmentResource(Context context, Request request,
			Response response) {
		super(context, request, response);
		
		spaceId = (String) request.getAttributes().get("spaceId");
		formId = (String) request.getAttributes().get("formId");
		recordId = (String) request.getAttributes().get("recordId");
		fieldName = (String) request.getAttributes().get("fieldName");
		attachmentId = (String) request.getAttributes().get("attachmentId");
		
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Record"), new Binding());

		setItemContext(itemContext);

		this.setModifiable(false);
	}

	@Override
	public Representation represent(Variant variant) throws ResourceException {
		OutputStreamRepresentation result = null;
		try {
			// 取得Item
			Attachment att = new Attachment(formId, recordId, fieldName);
			att.setId(attachmentId);
			
			att.readAttachment();

			result = new OutputStreamRepresentation(
					MediaType.APPLICATION_OCTET_STREAM);
			// The size comes from the feed entry's fileSize, not from the file on disk.
			result.setSize(att.getFileSize());
			// The name's bytes in the platform default charset are reread as ISO-8859-1, so each
			// byte passes through the header encoding unchanged.
			result.setDownloadName(new String(att.getFileName().getBytes(),
					"ISO-8859-1"));
			result.setDownloadable(true);
			FileWriter fw = new FileWriter();
			// The open stream is handed over without being closed, so it must stay open until the
			// representation writes the body.
			fw.setIs(att.getContentStream());
			result.setWriter(fw);
		} catch (Exception ex) {
			handleException("下载Item时出现异常", ex);
		} finally {
			// The item context is closed here even though no transaction was started.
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
