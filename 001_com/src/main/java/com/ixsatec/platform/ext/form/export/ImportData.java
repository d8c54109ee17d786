/*
 * Handles a POST that saves uploaded data into a new storage area of the space named in the
 * request path, then may run an import task on it. The data comes from the first file part of a
 * multipart body or, when a fileName query parameter is given, from a file of that name in the
 * configured temp directory. Query parameters set the file type, start line and description. The
 * saved area goes to a DataImporter that either fills the form given by formId or generates a new
 * form, and the handle the executor returns is sent back as the response status or as the body.
 */
package com.ixsatec.platform.ext.form.export;

import com.ixsatec.platform.ext.exchange.importe.DataImporter;
import com.ixsatec.platform.ext.exchange.importe.ImportExcecutor;
import com.ixsatec.platform.ext.exchange.upload.DataFileSaver;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.storage.StorageArea;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import groovy.lang.Binding;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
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

public class ImportData extends ItemResource {
	
	private String spaceId;
	
	public ImportData(Context context, Request request, Response response) {
		super(context, request, response);
		// Taken from the route attribute; it sets the space of the storage area and, in the
		// temp-file case, the saved default space.
		spaceId = (String) request.getAttributes().get("spaceId");
		// The item context is set up over the "Storage" directory with an empty Groovy binding
		// before any request is handled.
		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Storage"), new Binding());
		setItemContext(itemContext);
	}
	
	public void acceptRepresentation(Representation entity) throws ResourceException {
		
		URIInstance uriInstance = new URIInstance();
		uriInstance.setUri(getRequest().getResourceRef().getQuery());
		String createForm = uriInstance.getString("createForm");
		String areaDesc = uriInstance.getString("areaDesc");
		String fileType = uriInstance.getString("fileType");
		String formId = uriInstance.getString("formId");
		String userName = super.getNickName();
		String userNo = super.getDigitalID();
		
		try {
			String uploadFileName = null;
			String fileName = uriInstance.getString("fileName");
			InputStream is = null;
			// Without fileName only the first non-form-field part is read; if there is none, the
			// stream stays null when passed to DataFileSaver. With fileName only its last name
			// element is used, so the file is looked up directly in temp.path.
			if (fileName == null) {
				RestletFileUpload rfu = new RestletFileUpload();
				rfu.setHeaderEncoding("UTF-8");
				RepresentationContext rc = new RepresentationContext(entity);
				FileItemIterator iter = rfu.getItemIterator(rc);
				
				while (iter.hasNext()) {
					FileItemStream item = iter.next();
					if (!item.isFormField()) {
						is = item.openStream();
						uploadFileName = item.getName();
						break;
					}
				}
			} else {
				is = new FileInputStream(new File(SystemConfig.getInstance().getProperty("temp.path"), new File(fileName).getName()));
				
				// The temp-file case always uses type "0" and creates a form. The default-space
				// property is written to the stored config only outside debug mode.
				fileType = "0";
				createForm = "1";
				
				SystemConfig.getInstance().setProperty("mfdDefaultSpaceId", spaceId);
				if (!SystemConfig.getInstance().isDebug()) {
					SystemConfig.getInstance().save();
				}
			} 

			
			boolean isCsv = false;
			boolean isZip = false;
			// Type "2" counts as CSV too, so fileType "2" gives isCsv and isZip both true and a
			// start line is read.
			isCsv = ("1".equals(fileType));
			isZip = ("2".equals(fileType));
			if (isZip) {
				isCsv = true;
			}
			
			int startLine = 0;
			if (isCsv) {
				String startLineStr = uriInstance.getString("startLine");
				// The start line must be given for CSV or zip. A missing or non-numeric value
				// throws and ends in a 500 status.
				startLine = Integer.parseInt(startLineStr);
			}
			
			StorageArea sa = new StorageArea();
			sa.setSpaceId(spaceId);
			sa.setCreatorname(userName);
			sa.setCreatornum(userNo);
			sa.setUpdatorname(userName);
			sa.setUpdatornum(userNo);
			sa.setDesc(areaDesc);
			sa.setExpOrImp(1);
			
			// A missing description, or one that starts with the prompt text, is replaced by
			// fileName, or by the uploaded name if fileName is null.
			if (sa.getDesc() == null || sa.getDesc().startsWith("请输入描述")) {
				if (fileName != null) {
					sa.setDesc(fileName);	
				} else if (uploadFileName != null) {
					sa.setDesc(uploadFileName);
				}
			}
			
			sa = DataFileSaver.save(is, sa, isCsv, isZip, startLine, null);
			
			// A non-blank formId imports into that existing form. Its type code is parsed again
			// here, so a non-numeric fileType fails after the area is already saved.
			if (formId != null && !formId.trim().equals("")) {
				DataImporter di = DataImporter.createImporter(Integer
						.parseInt(fileType));
				Form form = new Form();
				form.setId(formId);
				form = (Form) form.getContext().load(form);

				boolean keepTime = false;
				try {
					keepTime = Boolean.parseBoolean(uriInstance
							.getString("keepTime"));
				} catch (Exception ex) {
					keepTime = false;
				}
				
				di.setKeepTime(keepTime);
				di.setIgnoreUnqiue(false);
				di.setStorageArea(sa);
				di.setGenerateForm(false);
				di.setTargetForm(form);
				di.setUser(userName);
				di.setUserNo(userNo);

				// The returned handle is used directly as the HTTP status code.
				Integer handle = ImportExcecutor.execute(di, di.getTaskId());
				getResponse().setStatus(new Status(handle));
			} else if ("1".equals(createForm) && "0".equals(fileType)) {
				DataImporter di = DataImporter.createImporter(0);
				Form form = new Form();
				
				form.setSpaceId(spaceId);
				
				di.setIgnoreUnqiue(true);
				di.setStorageArea(sa);
				di.setGenerateForm(true);
				di.setTargetForm(form);
				di.setUser(userName);
				di.setUserNo(userNo);
				
				Integer handle = ImportExcecutor.execute(di, di.getTaskId());
				
				// Temp-file callers get the handle as a UTF-8 text body, and the status is then
				// set to 200 below.
				if (fileName != null) {
					Representation result = new StringRepresentation(handle
							.toString(), MediaType.TEXT_PLAIN);
					result.setCharacterSet(CharacterSet.UTF_8);
					getResponse().setEntity(result);		
				} else {
					getResponse().setStatus(new Status(handle));
				}
			}
			
			if (fileName != null) {
				getResponse().setStatus(Status.SUCCESS_OK);	
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (ex instanceof ItemException) {
				// An ItemException, for example from loading the form, maps to 404. Any other
				// exception maps to 500.
				getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			} else {
				getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);	
			}
		}
	}
	
	protected Representation representItem(Variant variant) {
		// GET is not supported and always throws.
		throw new RuntimeException("该方法未实现");
	}
	
	
	protected void removeItem() {
		
		throw new RuntimeException("该方法未实现");
	}
}
