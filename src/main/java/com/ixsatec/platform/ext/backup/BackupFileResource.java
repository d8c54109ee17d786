/*
 * A Restlet item resource for one backup record, identified by the backupId route attribute. A GET
 * loads the record, marks it downloaded and streams the file. An ordinary backup comes from the
 * backup directory, with the writer generating a fake checksum and the description plus ".mfb" as
 * the download name. A copied backup comes from its stored copy path under its own file name.
 * removeItem deletes the record. storeRepresentation sets both statuses to "100" and cancels the
 * task whose id is kept in the record's last-log field.
 */
package com.ixsatec.platform.ext.backup;

import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.restlet.OutputStreamRepresentation;

import groovy.lang.Binding;

import java.io.File;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class BackupFileResource extends ItemResource {
	
	private String backupId;

	public BackupFileResource(Context context, Request request, Response response) {
		super(context, request, response);
		this.backupId = (String)request.getAttributes().get("backupId");
	    ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("BackupFile"), new Binding());
	    this.setItemContext(itemContext);
	}

	protected Representation representItem(Variant variant) {
		OutputStreamRepresentation result = null;
		try{
			BackupFile bf = new BackupFile();
			bf.setId(backupId);
			bf = (BackupFile)getItemContext().load(bf);
			// The downloaded flag is saved before the copy path is checked, so it is already set
			// when the missing-file branch below returns.
			bf.setDownloaded(1);
			getItemContext().update(bf);
			result = new OutputStreamRepresentation(MediaType.valueOf("application/force-download"));
			result.setDownloadable(true);
			String backupDir = SystemConfig.getInstance().getProperty("backup.path");
			com.ixsatec.platform.ext.form.storage.FileWriter fw = new com.ixsatec.platform.ext.form.storage.FileWriter();
			if(bf.getCopyToPath().equals("")/*为空表示普通备份文件*/){
				fw.setGenerateMd5(false);
				fw.setGenerateFakeMd5(true);//生成伪校验码
				fw.setFilePath(backupDir + "/" + bf.getFile());
				String fileName = bf.getDesc();
					
				// The name's bytes in the platform charset are reinterpreted as ISO-8859-1
				// characters, so the header carries those raw bytes. For example, with UTF-8 as
				// the default, "张" becomes three Latin-1 characters.
				result.setDownloadName(new String(fileName.getBytes(),"ISO-8859-1") + ".mfb");
			}else{
				fw.setGenerateMd5(false);
				fw.setGenerateFakeMd5(false);
				fw.setFilePath(bf.getCopyToPath());
				if(!new File(bf.getCopyToPath()).exists()){
					StringRepresentation sresult = new StringRepresentation("<script>alert('文件不存在');window.close();</script>", MediaType.TEXT_HTML);
				    sresult.setCharacterSet(CharacterSet.UTF_8);
				    // A missing copied file gets an HTML page that shows an alert and closes the
				    // window, sent with status 500 instead of a download.
				    getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
				    return sresult;
				}
				String fileName = new File(bf.getCopyToPath()).getName();
				result.setDownloadName(new String(fileName.getBytes(),"ISO-8859-1"));
			}
		    result.setWriter(fw);
		}catch(Exception ex){
			// After an exception, result may be null or only partly configured when it is returned
			// below.
			this.handleException(ex.getMessage(), ex);
		}
		return result;
	}

	protected void removeItem() {
		BackupFile sa = new BackupFile();
		sa.setId(this.backupId);
		getItemContext().delete(sa);
	}
	
	public void storeRepresentation(Representation entity)throws ResourceException{
		try {
			BackupFile bf = new BackupFile();
			bf.setId(backupId);
			bf = (BackupFile)getItemContext().load(bf);
			bf.setBackupStatus("100");
			bf.setRestoreStatus("100");
			getItemContext().update(bf);
			// The last-log field holds the id that the backup was registered under in
			// BackupExcecutor. If that task is no longer in the map, cancel does nothing.
			String taskId = bf.getLastLog();
			BackupExcecutor.cancel(taskId);
            this.getResponse().setStatus(Status.SUCCESS_OK);
		}catch (Exception ex) {
			ex.printStackTrace();
			// The update is rolled back before the error is reported. The finally block closes the
			// context on both the success and failure paths.
			getItemContext().rollback();
			this.handleException("修改Item时出现异常", ex);
		}finally {
		    getItemContext().close();
		}
	}
}
