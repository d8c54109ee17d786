/*
 * Replaces the file of an existing attachment on a form record with the first file part of a
 * multipart upload. The constructor reads the form, record, field and attachment ids from the
 * request attributes and binds a Record item context. On POST, acceptRepresentation opens a
 * transaction and takes the file name and stream from the upload. It stamps an Attachment with the
 * caller as creator and updater and calls modify. It commits and answers 200 on success, and rolls
 * back and hands the error to handleException on failure. The context is closed in the finally
 * block either way.
 */
package com.ixsatec.platform.ext.form.attachment;

import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import java.io.InputStream;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.ext.fileupload.RepresentationContext;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

/**
 * 替换附件
 */
public class ReplaceAttachmentResource extends ItemResource {

	private String spaceId;		//电子表格ID
	private String formId;
	private String recordId;
	/**
	 * Id of the existing attachment whose content modify overwrites.
	 */
	private String attachmentId;
	private String fieldName;
	
	public ReplaceAttachmentResource(Context context, Request request,
			Response response) {
		super(context, request, response);
		spaceId=(String)getRequest().getAttributes().get("spaceId");
		formId=(String)getRequest().getAttributes().get("formId");
		recordId=(String)getRequest().getAttributes().get("recordId");
		attachmentId=(String)getRequest().getAttributes().get("attachmentId");
		fieldName=(String) getRequest().getAttributes().get("fieldName");
		// Built per request; acceptRepresentation's finally block closes it.
		ItemContext itemContext=ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Record"),new Binding());		
		setItemContext(itemContext);
	}

	@Override
	public void storeRepresentation(Representation entity)
			throws ResourceException {
		throw new RuntimeException("该方法未实现");
	}

	@Override
	public void acceptRepresentation(Representation entity)
			throws ResourceException {
		URIInstance uriInstance=new URIInstance();
		// fileName from the query string is kept only when the body has no file part, because the
		// first file part's own name overrides it.
		uriInstance.setUri(getRequest().getResourceRef().getQuery());
		String fileName=uriInstance.getString("fileName");
		// The same caller is recorded as both creator and updater on the attachment.
		String userName=super.getNickName();
		String userNo=super.getDigitalID();
		try {
			// The transaction starts before the body is parsed, so a parse failure also reaches
			// the rollback.
			getItemContext().beginTransaction();
			RestletFileUpload rfu = new RestletFileUpload();
			// UTF-8 header encoding lets non-ASCII file names in the part headers decode
			// correctly.
			rfu.setHeaderEncoding("UTF-8");
			RepresentationContext rc=new RepresentationContext(entity);
			FileItemIterator iter = rfu.getItemIterator(rc);
            InputStream is=null;
            // Parts are streamed in body order and form fields are skipped. Parts after the first
            // file part are left unread.
            while(iter.hasNext()) {
                FileItemStream item = iter.next();
                if(!item.isFormField()){ //只获取第一个流
                	// With streaming file upload, an item's stream is invalid once the iterator
                	// moves on, so the loop stops right after opening it.
                	is=item.openStream();
                	fileName=item.getName();
                	break; 
                }
            }
            Attachment att=new Attachment(formId, recordId, fieldName);
            att.setId(attachmentId);
            att.setCreatorname(userName);
            att.setCreatornum(userNo);
            att.setUpdatorname(userName);
            att.setUpdatornum(userNo);
            att.setFileName(fileName);
            // is stays null when the body carried no file part.
            att.setContentStream(is);
            // modify runs inside the open transaction, and commit follows only if it completes
            // without throwing.
            att.modify();
            getItemContext().commit();
            getResponse().setStatus(Status.SUCCESS_OK);
		} catch (Exception ex) {
			// Rollback comes first, so nothing from a failed modify is committed before the error
			// is handled.
			getItemContext().rollback();
			handleException("创建Item时出现异常", ex);
		}finally{
			getItemContext().close();
		}
	}

	@Override
	protected Representation representItem(Variant variant) {
		throw new RuntimeException("该方法未实现");
	}

	@Override
	protected void removeItem() {
		throw new RuntimeException("该方法未实现");
	}

}
