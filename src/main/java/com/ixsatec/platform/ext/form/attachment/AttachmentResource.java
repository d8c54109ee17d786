/*
 * Handles uploads, replacement, XML lookup and deletion of file attachments on one field of a form
 * record, with the form, record, field and attachment ids taken from request attributes in the
 * constructor. POST (acceptRepresentation) reads the first file part of a multipart body and
 * creates an attachment, either on one record or, when the record id is "bulk", on every record
 * matched by the request query by way of a temporary file. PUT (storeRepresentation) overwrites an
 * existing attachment the same way. Both writes run inside the item context's transaction, which
 * is committed or rolled back and then closed in finally.
 */
package com.ixsatec.platform.ext.form.attachment;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;

import groovy.lang.Binding;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.ext.fileupload.RepresentationContext;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class AttachmentResource extends ItemResource {
	/**
	 * Each id field is null when the request carries no attribute of that name.
	 */
	private String spaceId;
	private String formId;
	private String recordId;
	private String attachmentId;
	private String fieldName;
	/**
	 * Read from the "query" request attribute, not the URI query string, and only compared with
	 * "jqUpload".
	 */
	private String queryParam;

	public AttachmentResource(Context context, Request request,
			Response response) {
		super(context, request, response);
		
		spaceId = (String) request.getAttributes().get("spaceId");
		formId = (String) request.getAttributes().get("formId");
		recordId = (String) request.getAttributes().get("recordId");
		attachmentId = (String) request.getAttributes().get("attachmentId");
		fieldName = (String) request.getAttributes().get("fieldName");
		queryParam = (String) request.getAttributes().get("query");

		// The item context is bound to the "Record" directory with an empty Groovy binding; every
		// write handler begins, commits or rolls back, and closes its transaction on it.
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Record"), new Binding());
		this.setItemContext(itemContext);
	}

	@Override
	public void acceptRepresentation(Representation entity) throws ResourceException {
		// Stays null if the multipart body holds no file part.
		String fileName = null;
		String userName = super.getNickName();
		String userNo = super.getDigitalID();

		try {
			this.getItemContext().beginTransaction();

			RestletFileUpload rfu = new RestletFileUpload();
			rfu.setHeaderEncoding("UTF-8");

			RepresentationContext rc = new RepresentationContext(entity);
			FileItemIterator iter = rfu.getItemIterator(rc);
			InputStream is = null;
			// Only the first non-form-field part is taken; the loop breaks at once because a
			// streamed commons-fileupload part must be read before the iterator advances.
			while (iter.hasNext()) {
				FileItemStream item = iter.next();
				if (!item.isFormField()) {
					is = item.openStream();
					fileName = item.getName();
					break;
				}
			}
			// "bulk" in place of a record id means the one upload is copied onto every record the
			// query selects, so it is first saved to a temporary file that can be reopened for
			// each copy.
			if ("bulk".equals(recordId)) {
				// keep only the last path segment so the upload name cannot leave the temp directory
				String tempName = fileName == null ? null : new File(fileName).getName();
				String filePath = SystemConfig.getInstance().getProperty("temp.path") + "/" + tempName;				
				saveFile(is,filePath);

				URIInstance uriInstance = new URIInstance();
				// The client's query string is the record filter, with paging and the form id
				// added to it.
				uriInstance.setUri(this.getRequest().getResourceRef().getQuery());
				uriInstance.addParam("start", "0");
				uriInstance.addParam("limit", "10");
				uriInstance.addParam("formId", formId);
				Form form = Form.load(formId);
				Record record = new Record(form);
				ItemFeed feed = record.getContext().find(uriInstance);
				// A total of 10 or fewer fits in the first page already fetched; from 11 upward
				// the records are fetched again page by page.
				if (feed.getTotalCount() < 11) {
					for (Item item : feed.getItems()) {
						Attachment att = new Attachment(formId, item.getId(), fieldName);
						att.setCreatorname(userName);
						att.setCreatornum(userNo);
						att.setUpdatorname(userName);
						att.setUpdatornum(userNo);
						att.setFileName(fileName);
						// A fresh stream per record is needed because create consumes the content
						// stream it is given.
						FileInputStream fis = new FileInputStream(filePath);
						att.setContentStream(fis);
						att.create();
						fis.close();
					}
				} else {
					// Ceiling division: a total of 23 gives 23 / 10 = 2 plus 1 for the remainder
					// 3, so 3 pages with start 0, 10 and 20.
					int pages = feed.getTotalCount() / 10;
					if (feed.getTotalCount() % 10 > 0) {
						pages += 1;
					}
					for (int i = 0; i < pages; i++) {
						uriInstance.addParam("start", (i * 10) + "");
						uriInstance.addParam("limit", "10");
						feed = record.getContext().find(uriInstance);
						for (Item item : feed.getItems()) {
							Attachment att = new Attachment(formId, item.getId(), fieldName);
							att.setCreatorname(userName);
							att.setCreatornum(userNo);
							att.setUpdatorname(userName);
							att.setUpdatornum(userNo);
							att.setFileName(fileName);
							FileInputStream fis = new FileInputStream(filePath);
							att.setContentStream(fis);
							att.create();
							fis.close();
						}
					}
				}
				// The temporary file is removed only after every copy has been created.
				new File(filePath).delete();
			} else {
				// A single record takes the upload stream directly, with no temporary file.
				Attachment att = new Attachment(formId, recordId, fieldName);
				att.setCreatorname(userName);
				att.setCreatornum(userNo);
				att.setUpdatorname(userName);
				att.setUpdatornum(userNo);
				att.setFileName(fileName);
				att.setContentStream(is);
				att.create();

				// For "jqUpload" callers the reply is {"files":[{name, size, url, deleteUrl,
				// deleteType}]} describing the one new attachment.
				if ("jqUpload".equals(queryParam)) {
					JSONArray jsonArray = new JSONArray();
					JSONObject jsono = new JSONObject();
					jsono.put("name", att.getFileName());
					jsono.put("size", att.getFileSize());
					// The download URL is built from the path ids and the id assigned by create.
					jsono.put("url", "/magicflu/service/s/" + spaceId + "/forms/" 
							+ this.formId + "/records/" + this.recordId + "/"
							+ fieldName + "/attachments/download/"
							+ att.getId());
					jsono.put("deleteUrl", "#");
					jsono.put("deleteType", "DELETE");
					jsonArray.put(jsono);

					JSONObject json = new JSONObject();
					json.put("files", jsonArray);
					StringRepresentation r = new StringRepresentation(json.toString());
					r.setCharacterSet(CharacterSet.UTF_8);
					r.setMediaType(MediaType.APPLICATION_JSON);
					this.getResponse().setEntity(r);
				}
			}
			this.getItemContext().commit();
			this.getResponse().setStatus(Status.SUCCESS_OK);
		} catch (Exception ex) {
			this.getItemContext().rollback();
			this.getResponse().setStatus(Status.SUCCESS_OK);
			StringRepresentation r = new StringRepresentation(ex.getMessage());
			r.setCharacterSet(CharacterSet.UTF_8);
			this.getResponse().setEntity(r);
		} finally {
			// Runs after both commit and rollback.
			this.getItemContext().close();
		}
	}

	@Override
	public void storeRepresentation(Representation entity) throws ResourceException {
		URIInstance uriInstance = new URIInstance();
		uriInstance.setUri(this.getRequest().getResourceRef().getQuery());

		// The query's fileName is kept only when the body has no file part; a file part's own name
		// replaces it.
		String fileName = uriInstance.getString("fileName");
		String userName = super.getNickName();
		String userNo = super.getDigitalID();

		try {
			this.getItemContext().beginTransaction();

			RestletFileUpload rfu = new RestletFileUpload();
			rfu.setHeaderEncoding("UTF-8");

			RepresentationContext rc = new RepresentationContext(entity);
			FileItemIterator iter = rfu.getItemIterator(rc);
			InputStream is = null;
			while (iter.hasNext()) {
				FileItemStream item = iter.next();
				if (!item.isFormField()) {
					is = item.openStream();
					fileName = item.getName();
					break;
				}
			}
			Attachment att = new Attachment(formId, recordId, fieldName);
			// Setting the id makes modify act on the existing attachment instead of creating a new
			// one.
			att.setId(attachmentId);
			att.setCreatorname(userName);
			att.setCreatornum(userNo);
			att.setUpdatorname(userName);
			att.setUpdatornum(userNo);
			att.setFileName(fileName);
			att.setContentStream(is);
			att.modify();
			this.getItemContext().commit();
			this.getResponse().setStatus(Status.SUCCESS_OK);
		} catch (Exception ex) {
			this.getItemContext().rollback();
			// Unlike POST, a failed PUT is reported through the base class's handleException.
			this.handleException("创建Item时出现异常", ex);
		} finally {
			this.getItemContext().close();
		}
	}

	@Override
	protected Representation representItem(Variant variant) {
		try {
			Representation result = null;
			Attachment att = new Attachment(formId, recordId, fieldName);
			att.setId(attachmentId);
			// The attachment is identified only by the path ids; on failure the status is 500 and
			// no body is returned.
			result = new StringRepresentation(att.getAttachmentXml(), MediaType.TEXT_XML);
			result.setCharacterSet(CharacterSet.UTF_8);
			return result;
		} catch (Exception ex) {
			ex.printStackTrace();
			this.getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
			return null;
		}
	}

	@Override
	protected void removeItem() {
		try {
			Attachment att = new Attachment(formId, recordId, fieldName);
			att.setId(attachmentId);
			// On failure the status becomes 500 and the exception is not rethrown.
			att.delete();
		} catch (Exception ex) {
			ex.printStackTrace();
			this.getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
		}
	}
	
	/**
	 * Copies the stream to filePath in 8 KB chunks until read returns -1; any failure is rethrown
	 * as a RuntimeException so the caller's catch rolls back the transaction.
	 */
	protected void saveFile(InputStream is,String filePath){
		FileOutputStream fos = null;
		try {
		    fos = new FileOutputStream(filePath);
		    byte[] data = new byte[8192];
		    int len = -1;
		    while ((len = is.read(data, 0, 8192)) > -1) {
			fos.write(data, 0, len);
		    }
		    fos.close();
		} catch (Exception ex) {
		    ex.printStackTrace();
		    throw new RuntimeException(ex);
		} finally {
		    // Also runs when the write fails before the explicit close.
		    CloseHelper.closeOutputStream(fos);
		}
	}
	
}
