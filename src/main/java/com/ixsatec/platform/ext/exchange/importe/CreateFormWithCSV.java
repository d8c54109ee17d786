/*
 * REST resource that builds a new form from an uploaded form definition file and a CSV, then
 * imports the CSV's data into it. The constructor takes the two file ids and the space id from
 * request attributes and the force flag from the query string. representItem saves the CSV into a
 * new import storage area and sets up a FormCSVImporter that generates a public form in that
 * space. It starts the importer through ImportExcecutor, waits for the task to register, then
 * redirects to the progress page. Accepting and removing throw.
 */
package com.ixsatec.platform.ext.exchange.importe;

import com.ixsatec.platform.ext.exchange.upload.DataFileSaver;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.storage.StorageArea;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import groovy.lang.Binding;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

/**
 * 根据CSV新建表单并导入数据
 *
 */
public class CreateFormWithCSV extends ItemResource {
	
	private String formFileId;
	private String csvFileId; 
	private String spaceId; 
	/**
	 * Raw query value; only the exact string "true" turns force on.
	 */
	private String force;

	public CreateFormWithCSV(Context context, Request request, Response response) {
		super(context, request, response);
		
		formFileId = (String)request.getAttributes().get("formFileId");
		csvFileId = (String)request.getAttributes().get("csvFileId");
		spaceId = (String)request.getAttributes().get("spaceId");
		
		URIInstance uriInstance = new URIInstance();
		uriInstance.setUri(getRequest().getResourceRef().getQuery());
		force = uriInstance.getString("force");
		
		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Storage"), new Binding());
		setItemContext(itemContext);
	}
	
	@Override
	public void acceptRepresentation(Representation entity)
			throws ResourceException {
		throw new RuntimeException("该方法未实现");
	}

	@SuppressWarnings("resource")
	@Override
	protected Representation representItem(Variant variant) {
		// The storage area description gets a timestamp with underscores in place of colons.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
		String areaDesc = "CSV新建表单并导入数据_" + sdf.format(new Date());
		String userName = getNickName();
		String userNo = getDigitalID();

		try {
			//保存StorageArea
			StorageArea sa = new StorageArea();
			sa.setSpaceId(spaceId);
			sa.setCreatorname(userName);
			sa.setCreatornum(userNo);
			sa.setUpdatorname(userName);
			sa.setUpdatornum(userNo);
			sa.setDesc(areaDesc);
			sa.setExpOrImp(1);
			
			String tempPath = SystemConfig.getInstance().getProperty("form.export") + "/csvtemp";
			
			// Both file ids go through resolveInDir, so an id pointing outside the csvtemp
			// directory fails here.
			String csvPath = resolveInDir(tempPath, csvFileId);
			
			FileInputStream fis = new FileInputStream(csvPath);
			// The stream is closed and the temporary CSV deleted only if saving succeeds.
			sa = DataFileSaver.save(fis, sa, true, false, 1, "UTF-8");
			fis.close();
			new File(csvPath).delete();
			
			//执行导入
			DataImporter di = DataImporter.createImporter(DataImporter.IMPORT_TYPE_FORMCSV);
			Form form = new Form();
			form.setSpaceId(spaceId);
			form.setPublick(1);
			form.setAclLevel(0);
			
			di.setIgnoreUnqiue(true);
			
			di.setStorageArea(sa);
			di.setGenerateForm(true);
			di.setTargetForm(form);
			di.setUser(userName);
			di.setUserNo(userNo);
			
			di.setForce("true".equals(this.force));
			
			((FormCSVImporter)di).setFormPath(resolveInDir(tempPath, formFileId));
			
			Integer handle = ImportExcecutor.execute(di, di.getTaskId(), getSecurityContext());
			int counter = 0;
			// Polls every 100 ms for the task to appear; the counter check stops after 302 sleeps,
			// about 30 seconds, and the redirect follows whether or not the task was found.
			while(ImportExcecutor.getTask(di.getTaskId()) == null) {
				try {
					Thread.sleep(100);
					if (counter++ > 300)
						break;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			getResponse().redirectSeeOther("/magicflu/html/import/formcsvimportprogress.jsp?spaceId="+spaceId 
					+ "&taskId="+handle+"&generateForm=true");
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		// Nothing is rendered because the response is already a redirect.
		return null;
	}

	@Override
	protected void removeItem() {
		throw new RuntimeException("该方法未实现");
	}
	
	/**
	 * Canonicalises both paths and accepts only files strictly inside dirPath, so "../x" resolves
	 * outside and is rejected; a null or empty name resolves to the directory itself, which also
	 * fails the prefix check.
	 */
	private static String resolveInDir(String dirPath, String name) throws IOException {
		File dir = new File(dirPath).getCanonicalFile();
		File file = new File(dir, name == null ? "" : name).getCanonicalFile();
		if (!file.getPath().startsWith(dir.getPath() + File.separator)) {
			throw new IllegalArgumentException("文件路径无效");
		}
		return file.getPath();
	}
	
}
