/*
 * Serves one stored form attachment for download. The constructor reads the form, record, field
 * and attachment IDs from the route attributes and opens a "Record" item context. `represent`
 * loads the attachment over a file-database connection and picks a media type from its stored MIME
 * value. It returns a `FileRepresentation` over the attachment's storage path. The connection and
 * the item context are closed in `finally`.
 */
package com.ixsatec.platform.ext.form.attachment;

import com.ixsatec.platform.ext.exchange.CharsetDetector;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.restlet.OutputStreamRepresentation;

import groovy.lang.Binding;

import java.nio.charset.Charset;
import java.sql.Connection;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.FileRepresentation;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

public class PlayAttachmentResource extends ItemResource {
	private String spaceId;
	private String formId;
	private String recordId;
	private String fieldName;
	private String attachmentId;


	public PlayAttachmentResource(Context context, Request request,Response response) {
		super(context, request, response);
		spaceId =(String) request.getAttributes().get("spaceId");
		formId=(String) request.getAttributes().get("formId");
		recordId=(String) request.getAttributes().get("recordId");
		fieldName=(String) request.getAttributes().get("fieldName");
		attachmentId=(String) request.getAttributes().get("attachmentId");
		ItemContext itemContext=ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Record"), new Binding());
		setItemContext(itemContext);
		// Marks the resource as not modifiable, so Restlet refuses PUT, POST and DELETE on it.
		setModifiable(false);
	}

	//下载附件
	@Override
	public Representation represent(Variant variant) throws ResourceException {
		OutputStreamRepresentation result=null;
		
		Connection con=FileDatabase.get().getConnection();
		
		try {
			Attachment att=new Attachment(formId, recordId, fieldName);
			att.setId(attachmentId);
			// Loads the attachment's stored metadata, such as MIME type and storage path, through
			// the given connection.
			att.readAttachment(con);

			String mime=att.getMime();
			// A missing or blank MIME value falls back to `application/octet-stream`.
			if (mime==null || mime.trim().length() ==0){
				mime=MediaType.APPLICATION_OCTET_STREAM.toString();
			}
			
			// Only the first comma-separated entry is kept, so "text/plain,text/csv" becomes
			// "text/plain" and `MediaType.valueOf` gets a single type.
			String[] parts=mime.split(",");
			mime=parts[0];
			FileRepresentation fresult=new FileRepresentation(att.getStoragePath(),MediaType.valueOf(mime));
			// Any MIME string containing "text" gets a character set. It is detected from the
			// content stream, or is the JVM default when detection returns null.
			if ( mime.contains("text")){
				String encoding=CharsetDetector.detect(att.getContentStream());
				if ( encoding==null ){
					encoding=Charset.defaultCharset().name();
				}
				fresult.setCharacterSet(new CharacterSet(encoding));
			}				
			// The response body is read later from the storage path, so the content stream is only
			// needed for detection and is closed here.
			att.closeContentStream();
			return fresult;
		} catch (Exception ex) {
			handleException("下载Item时出现异常",ex);
		}finally{
			FileDatabase.get().close(con);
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
