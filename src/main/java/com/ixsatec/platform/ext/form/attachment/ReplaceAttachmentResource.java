/*
 * Replaces the content of an existing form attachment with an uploaded file.
 * `acceptRepresentation` takes a file name from the query string and reads the multipart body as a
 * stream. It takes the first file part and writes it, with the current user as creator and
 * updater, through `Attachment.modify` inside an item-context transaction. Success commits and
 * answers "succeed". Any exception rolls back and sends the exception message as the body. The
 * context is always closed afterwards.
 */
package com.ixsatec.platform.ext.form.attachment;

import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.ext.fileupload.RepresentationContext;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class ReplaceAttachmentResource extends ItemResource {
	private String spaceId;
	private String formId;
	private String recordId;
	private String attachmentId;
	private String fieldName;


	public ReplaceAttachmentResource(Context context, Request request,
			Response response) {
		super(context, request, response);

		spaceId =(String) request.getAttributes().get("spaceId");
		formId=(String) request.getAttributes().get("formId");
		recordId=(String) request.getAttributes().get("recordId");
		attachmentId=(String) request.getAttributes().get("attachmentId");
		fieldName=(String) request.getAttributes().get("fieldName");
		ItemContext itemContext=ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Record"), new Binding());
		setItemContext(itemContext);		
	}

	@Override
	public void storeRepresentation(Representation entity)
			throws ResourceException {
		throw new RuntimeException("该方法未实现");
	}
	
	//上传附件
	@Override
	public void acceptRepresentation(Representation entity)
			throws ResourceException {
		URIInstance uriInstance=new URIInstance();
		// The query string is parsed only for "fileName", the lowest-priority file name after the
		// form field.
		uriInstance.setUri(getRequest().getResourceRef().getQuery());
		String fileName=uriInstance.getString("fileName");
		String userName = super.getNickName();//获取昵称
		String userNo = super.getDigitalID();//获取构造者ID

		try {

			getItemContext().beginTransaction();
			RestletFileUpload rfu=new RestletFileUpload();
			// Part headers are decoded as UTF-8, so non-ASCII names from `item.getName()` come
			// through intact.
			rfu.setHeaderEncoding("UTF-8");
			RepresentationContext rc=new RepresentationContext(entity);
			// Commons FileUpload's streaming iterator reads parts in body order, and each part's
			// stream is valid only until `next()` is called again.
			FileItemIterator iter=rfu.getItemIterator(rc);
			
			InputStream is=null;
			while( iter.hasNext()){
				FileItemStream item=iter.next();
				
				if(item.isFormField()){
					// A "fileName" form field overrides the query value. Its lines are joined
					// without line breaks and then URL-decoded, so "a%20b.txt" becomes "a b.txt".
					// Other form fields are skipped.
					if(("fileName").equals(item.getFieldName())){
						BufferedReader bisr=new BufferedReader(new InputStreamReader(item.openStream(),"UTF-8"));
						String line=null;
						StringBuffer sb=new StringBuffer();
						while((line=bisr.readLine())!=null ){
							sb.append(line);
						}
						fileName=sb.toString();
						fileName=URLDecoder.decode(fileName,"UTF-8");
					}
				    continue;
				}else{
					// The loop stops at the first file part, which keeps its stream open for
					// `modify()` below. Any form field sent after the file is never read.
					is=item.openStream();
					// The part's own file name is used only when neither the form field nor the
					// query gave one.
					if (fileName==null ){
						fileName=item.getName();
					}
					break;
				} 
			}

			Attachment att=new Attachment(formId,recordId,fieldName);
			att.setId(attachmentId);
			att.setCreatorname(userName);
			att.setCreatornum(userNo);
			att.setUpdatorname(userName);
			att.setUpdatornum(userNo);
			att.setFileName(fileName);
			// If the body had no file part, `is` is still null when it is handed to the
			// attachment.
			att.setContentStream(is);
			att.modify();

			getItemContext().commit();
			
			getResponse().setEntity(new StringRepresentation("succeed"));
			getResponse().setStatus(Status.SUCCESS_OK);
			
		} catch (Exception ex) {
			getItemContext().rollback();
			// Failures also answer 200, so a client tells them apart by the body text: "succeed"
			// versus the exception message.
			getResponse().setStatus(Status.SUCCESS_OK);
			StringRepresentation r = new StringRepresentation(ex.getMessage());
			r.setCharacterSet(CharacterSet.UTF_8);
			getResponse().setEntity(r);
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
