/*
 * Exposes one storage area, selected by the areaId request attribute, through the "Storage" item
 * context. GET streams the area's exported file as a download via a FileWriter. DELETE removes the
 * area record. PUT ignores its body and cancels the area's running import or export: it unlocks
 * the area's form, marks the area's statuses as "100" and stops the task recorded as its last log.
 */
package com.ixsatec.platform.ext.form.storage;

import com.ixsatec.platform.ext.exchange.export.ExportExcecutor;
import com.ixsatec.platform.ext.exchange.importe.ImportExcecutor;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.restlet.OutputStreamRepresentation;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

public class StorageResource extends ItemResource {
	private String areaId;
	public StorageResource(Context context,Request request, Response response) {
		super(context, request, response);
		this.areaId = (String) request.getAttributes().get("areaId");
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Storage"), new Binding());
		setItemContext(itemContext);
	}

	@Override
	protected Representation representItem(Variant variant) {
		OutputStreamRepresentation result = null;
		try {

			StorageArea sa = new StorageArea();
			sa.setId(this.areaId);
			sa = (StorageArea) this.getItemContext().load(sa);

			result = new OutputStreamRepresentation(
					MediaType.valueOf("application/force-download"));
			result.setDownloadable(true);
			String fileName = sa.getDesc();
			// CSV exports end in ".zip" when zipped and ".csv" otherwise; all other exports end in
			// ".mfd".
			if(sa.isCsv()){
				if(sa.isZip()){
					// The description is encoded in the platform default charset and its bytes are
					// reinterpreted as ISO-8859-1 so they pass unchanged into the download header.
					result.setDownloadName(new StringBuilder(new String(fileName.getBytes(),
								"ISO-8859-1")).append(".zip").toString());
				}else{
					result.setDownloadName(new StringBuilder(new String(fileName.getBytes(),
								"ISO-8859-1")).append(".csv").toString());
				}
			}else{
				result.setDownloadName(new StringBuilder(new String(fileName.getBytes(),
						"ISO-8859-1")).append(".mfd").toString());
			}
			
			String exportDir = SystemConfig.getInstance().getProperty("form.export");
			
			FileWriter fw = new FileWriter();
			// Only non-CSV (.mfd) downloads are prefixed with the file's MD5 hex.
			fw.setGenerateMd5(!sa.isCsv());
			// The path is the "form.export" setting plus the area's file name. A missing setting
			// becomes the text "null" through String.valueOf.
			fw.setFilePath(new StringBuilder(String.valueOf(exportDir)).append("/").append(sa.getFile()).toString());
			result.setWriter(fw);
			return result;
		} catch (Exception ex) {
			handleException(ex.getMessage(), ex);
		}
		return result;
	}

	@Override
	protected void removeItem() {
		StorageArea sa = new StorageArea();
		sa.setId(this.areaId);
		this.getItemContext().delete(sa);
		
	}
	@Override
	public void storeRepresentation(Representation entity) throws ResourceException {
		try {
			StorageArea sa = new StorageArea();
			sa.setId(this.areaId);
			sa = (StorageArea) this.getItemContext().load(sa);
			String formId = sa.getForm().getId();
			if(formId!=null&&!formId.trim().equals("")){
				// The form is unlocked only when the area refers to a non-blank form id.
				sa.getForm().getContext().unlock(sa.getForm());
			}
			sa.setImportStatus("100");
			sa.setStatus("100");
			this.getItemContext().update(sa);
			String taskId = sa.getLastLog();
			// An expOrImp value of 1 marks an import and its task is cancelled by ImportExcecutor;
			// any other value is treated as an export.
			if(sa.getExpOrImp()==1){
				ImportExcecutor.cancel(taskId);
			}else{
				ExportExcecutor.cancel(taskId);
			}
			
			this.getResponse().setStatus(Status.SUCCESS_OK);
		} catch (Exception ex) {
			ex.printStackTrace();
			// On failure the status update is rolled back before the error is reported. The
			// finally block closes the item context on both paths.
			this.getItemContext().rollback();
			handleException("修改Item时出现异常", ex);
		} finally {
			this.getItemContext().close();
		}
	}
}
