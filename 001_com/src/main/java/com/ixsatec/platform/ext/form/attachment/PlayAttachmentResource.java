/*
 * Serves one stored attachment of a form record as a streamed download. The constructor reads the
 * form, record, field and attachment ids from the request attributes and binds a Record item
 * context. represent then loads the attachment, chooses a media type from its stored mime value,
 * and hands the content stream to a FileWriter set on an OutputStreamRepresentation. The item
 * context is closed in represent's finally block on both the success and failure paths.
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
 * 下载附件
 */
public class PlayAttachmentResource extends ItemResource {

	public PlayAttachmentResource(Context context, Request request, Response response) {
		super(context, request, response);
		spaceId=(String) request.getAttributes().get("spaceId");
		formId=(String) request.getAttributes().get("formId");
		recordId=(String) request.getAttributes().get("recordId");
		fieldName=(String) request.getAttributes().get("fieldName");
		attachmentId=(String) request.getAttributes().get("attachmentId");
		// A new Record directory context is built for each request with an empty Groovy binding,
		// and represent closes it when it finishes.
		ItemContext itemContext=ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Record"), new Binding());
		this.setItemContext(itemContext);
		// Marks the resource as not modifiable, so Restlet treats it as read-only.
		setModifiable(false);
	}

	private String spaceId;
	private String formId; //表单ID
	private String recordId;  //记录ID
	private String fieldName; //字段名
	private String attachmentId; //附件ID
	
	@Override
	public Representation represent(Variant variant) throws ResourceException{
		OutputStreamRepresentation result=null;
		try{
			Attachment att=new Attachment(formId, recordId, fieldName);
			att.setId(attachmentId);
			// Loads mime, size and content stream from storage for the form, record, field and id
			// set just above.
			att.readAttachment();
			String mime=att.getMime();
			// A missing or blank mime falls back to application/octet-stream, so MediaType.valueOf
			// always gets a value.
			if(mime==null || mime.trim().length()==0){
				mime= MediaType.APPLICATION_OCTET_STREAM.toString();
			}
			// Only the first entry of a comma-separated mime is used; for example,
			// "image/png,image/x-png" gives "image/png".
			String[] parts=mime.split(",");
			mime=parts[0];
			result=new OutputStreamRepresentation(MediaType.valueOf(mime));
			result.setSize(att.getFileSize());
			FileWriter fw=new FileWriter();
			// The content stream is passed on rather than read here; the copy happens through the
			// FileWriter when the representation is written.
			fw.setIs(att.getContentStream());
			result.setWriter(fw);
			return result;
		}catch(Exception ex){
			this.handleException("下载Item时出现异常", ex);
		}finally{
			// The finally block runs before the returned value reaches the caller, so the context
			// is closed even on the normal return path.
			getItemContext().close();
		}				
		// Reached only when handleException returns instead of throwing; result is null if the
		// failure came before it was created.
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
