/*
 * Streams stored attachments of a record field to the client as a download. An attachment id of
 * "selectAll" or a comma-separated list packs the chosen attachments into a temporary zip file
 * that is deleted after output; any other id sends that one attachment's content directly. The
 * file-database connection is handed to the returned representation, so it stays open while the
 * body is written later, and it is closed here only on failure.
 */
package com.ixsatec.platform.ext.form.attachment;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.storage.FileWriter;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.restlet.OutputStreamRepresentation;

import groovy.lang.Binding;

import java.sql.Connection;
import java.util.List;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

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
		this.setItemContext(itemContext);

		// Marks the resource as not modifiable.
		this.setModifiable(false);
	}

	@Override
	protected Representation representItem(Variant variant) {
		throw new RuntimeException("该方法未实现");
	}

	@Override
	protected void removeItem() {
		throw new RuntimeException("该方法未实现");
	}

	@Override
	public Representation represent(Variant variant) throws ResourceException {
		String agent = this.getRequest().getClientInfo().getAgent();
		// Clients whose agent string contains "MSIE" get a differently encoded download name
		// below.
		boolean isIE = (agent != null && agent.indexOf("MSIE") > -1);

		OutputStreamRepresentation result = null;
		// 连接
		Connection con = FileDatabase.get().getConnection();
		Attachment att = new Attachment(formId, recordId, fieldName);
		result = new OutputStreamRepresentation(MediaType.APPLICATION_OCTET_STREAM);
		try {
			Form form = Form.load(formId);
			// "selectAll" zips every attachment id the field holds for this record.
			if("selectAll".equals(attachmentId)){
				ZipAttachments za = new ZipAttachments();
				List<String> ids = att.getAllAttachmentIds();
				for (String id : ids) {
					att.setId(id);
					// One Attachment object is reused: each id is read in turn and its stream
					// closed before the next read.
					att.readAttachment(con);
					za.addEntry(att.getFileName(), att.getContentStream(), att.getFileSize());
					att.closeContentStream();
				}
				// finishAddEntry returns the path of the finished zip, which the representation
				// sends and then deletes.
				String filePath = za.finishAddEntry();
				result.setFilePath(filePath);
				result.setDownloadable(true);
				result.setDeleteAfterOutput(true);
				if (isIE) {
					// The name is field label + record id + ".zip"; its bytes are rewrapped as
					// ISO-8859-1 so each byte becomes one header character, using the platform
					// default charset for IE and UTF-8 for other agents.
					result.setDownloadName(new String((form.fieldLabel(fieldName)+recordId+".zip").getBytes(),"ISO-8859-1"));
				} else {
					result.setDownloadName(new String((form.fieldLabel(fieldName)+recordId+".zip").getBytes("UTF-8"),"ISO-8859-1"));
				}		
				
			}else if (attachmentId.indexOf(",") > 0) {
				// A comma at index 0 does not count, so ",5" falls through to the single-id
				// branch; "12,,15" splits into "12", "" and "15", and the empty id is skipped.
				String[] ids = attachmentId.split(",");				
				ZipAttachments za = new ZipAttachments();
				for (String id : ids) {
					if(id.trim().length()==0){
						continue;
					}
					att.setId(id);
					att.readAttachment(con);
					za.addEntry(att.getFileName(), att.getContentStream(), att.getFileSize());
					att.closeContentStream();
				}
				String filePath = za.finishAddEntry();
				result.setFilePath(filePath);
				result.setDownloadable(true);
				result.setDeleteAfterOutput(true);
				if (isIE) {
					result.setDownloadName(new String((form.fieldLabel(fieldName)+recordId+".zip").getBytes(),"ISO-8859-1"));
				} else {
					result.setDownloadName(new String((form.fieldLabel(fieldName)+recordId+".zip").getBytes("UTF-8"),"ISO-8859-1"));
				}		
			} else {
				att.setId(attachmentId);				
				att.readAttachment(con);
				// A single attachment is sent with its known size and its own file name, encoded
				// as for the zip name.
				result.setSize(att.getFileSize());
				if (isIE) {
					result.setDownloadName(new String(att.getFileName().getBytes(),"ISO-8859-1"));
				} else {
					result.setDownloadName(new String(att.getFileName().getBytes("UTF-8"),"ISO-8859-1"));
				}
				result.setDownloadable(true);
				
				// The content stream is not copied here; the FileWriter carries it until the
				// representation is written.
				FileWriter fw = new FileWriter();
				fw.setIs(att.getContentStream());
				result.setWriter(fw);
			}
			result.setConnection(con);
			return result;
		} catch (Exception ex) {
			ex.printStackTrace();
			// On failure the connection is closed here, since no representation will take it over.
			FileDatabase.get().close(con);
			this.handleException("下载Item时出现异常", ex);
		} finally {
			// Closes the item context from the constructor on both success and failure.
			this.getItemContext().close();
		}
		return result;
	}
}
