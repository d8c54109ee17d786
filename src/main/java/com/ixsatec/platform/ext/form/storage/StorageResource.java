/*
 * Serves one storage area. GET streams the area's stored export file as a forced download. DELETE
 * removes one area, or every area of a workspace. PUT sets the area's status to 100, unlocks its
 * form and cancels the running import or export task. The area and workspace ids are read from
 * request attributes in the constructor and used by each handler.
 */
package com.ixsatec.platform.ext.form.storage;

import com.ixsatec.platform.ext.exchange.export.ExportExcecutor;
import com.ixsatec.platform.ext.exchange.importe.ImportExcecutor;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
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

public class StorageResource extends ItemResource{
	
	private String areaId;
	private String spaceId;
	
	public StorageResource(Context context, Request request,
			Response response) {
		super(context, request, response);
		areaId = (String)request.getAttributes().get("areaId");
		spaceId = (String)request.getAttributes().get("spaceId");
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Storage"), new Binding());
		setItemContext(itemContext);
	}

	@Override
	protected Representation representItem(Variant variant) {
		OutputStreamRepresentation result=null;
		try {
			StorageArea sa = new StorageArea();
			sa.setId(areaId);
			sa = (StorageArea)getItemContext().load(sa);
			result = new OutputStreamRepresentation(
					MediaType.valueOf("application/force-download"));
	
			result.setDownloadable(true);
			String fileName = sa.getDesc();
			if(sa.isCsv()) {
				if(sa.isZip()) {
					// The description's bytes in the platform default charset are reread as
					// ISO-8859-1 for the download name. CSV areas get .zip or .csv depending on
					// isZip, and other areas get .mfd.
					result.setDownloadName(new String(fileName.getBytes(),"ISO-8859-1")+".zip");
				} else {
					result.setDownloadName(new String(fileName.getBytes(),"ISO-8859-1")+".csv");
				}
			} else {
				result.setDownloadName(new String(fileName.getBytes(),"ISO-8859-1")+".mfd");
			}
			
			String exportDir = SystemConfig.getInstance().getProperty(
					"form.export");	
			FileWriter fw=new FileWriter();
			// Only non-CSV (.mfd) downloads get the MD5 header before the file content. The file
			// itself is read later, when the representation is written.
			fw.setGenerateMd5(!sa.isCsv());
			fw.setFilePath(exportDir+"/"+sa.getFile());
			result.setWriter(fw);
			return result;
		}catch (Exception ex) {
			// If handleException returns, the method returns whatever result holds, which is null
			// when loading the area failed.
			handleException(ex.getMessage(), ex);
		}
		return result;
	}
	
	@Override
	protected void removeItem() {
		// Without an areaId, the delete applies to every area matching the spaceId parameter. With
		// one, only that area is deleted.
		if(areaId==null) {
			URIInstance inst = new URIInstance();
			inst.addParam("spaceId", spaceId);
			getItemContext().bulkDelete(inst);
		} else {
			StorageArea sa = new StorageArea();
			sa.setId(areaId);
			getItemContext().delete(sa);
		}
	}
	
	@Override
	public void storeRepresentation(Representation entity) throws ResourceException{
		
		try {
			StorageArea sa = new StorageArea();
			sa.setId(areaId);
			sa = (StorageArea)getItemContext().load(sa);
			String formId = sa.getForm().getId();
			// The form is unlocked only when it has a non-blank id.
			if(formId!=null && !formId.trim().equals("")) {
				sa.getForm().getContext().unlock(sa.getForm());		
			}
			sa.setImportStatus("100");
			sa.setStatus("100");
			getItemContext().update(sa);
			String taskId = sa.getLastLog();
			// 1 marks an import task
			if(sa.getExpOrImp()==1) {
				ImportExcecutor.cancel(taskId);
			} else {
				ExportExcecutor.cancel(taskId);
			}
			getResponse().setStatus(Status.SUCCESS_OK);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure in load, update or cancel rolls the context back. The finally block
			// closes the context on both the success and failure paths.
			getItemContext().rollback();
			handleException("修改Item时出现异常",ex);
		}finally {
			getItemContext().close();
		}
	}
}
