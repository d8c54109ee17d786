/*
 * Starts a restore or a backup task on a GET and redirects the client to a progress page. The
 * constructor reads backupId, desc and type from the request attributes, splits a storage-area
 * flag off the decoded desc, and binds the item context to the BackupFile directory. representItem
 * restores when backupId is present and otherwise backs up, checking the copy-to directory first
 * for the oneclick type. Write and delete operations throw.
 */
package com.ixsatec.platform.ext.backup;

import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import groovy.lang.Binding;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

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

public class OperatorResource extends ItemResource {
	private String backupId;
	private String desc ;
	private String type ;
	private String includeStorageArea ;

	public OperatorResource(Context context, Request request, Response response) {
		super(context, request, response);
		this.backupId = (String) request.getAttributes().get("backupId");
		this.desc = (String) request.getAttributes().get("desc");
		try {
			// If decoding fails, the exception is ignored and desc keeps its raw value.
			this.desc = URLDecoder.decode(this.desc, "UTF-8") ; 
		} catch (Exception ex) {
		}
		
		if(this.desc != null) {
			// The flag rides inside desc, so "weekly backupStorageArea=true" gives desc "weekly "
			// and includeStorageArea "true". Without the marker, includeStorageArea stays null.
			String[] parts = this.desc.split("backupStorageArea=") ;
			this.desc = parts[0] ;
			this.includeStorageArea = parts.length > 1 ? parts[1] : null ;
		}
		this.type = (String) request.getAttributes().get("type");
		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("BackupFile"), new Binding());
		setItemContext(itemContext);
	}

	@Override
	public void acceptRepresentation(Representation entity) throws ResourceException {
		throw new RuntimeException("该方法未实现");
	}

	@Override
	protected Representation representItem(Variant variant) {
		// One random id is the executor key, the backup file name and the taskId query parameter.
		String taskId = UUID.randomUUID().toString() ;
		if(backupId != null) {
			RestoreTask rt = new Z7RestoreTask() ;
			rt.setBackupId(backupId);
			RestoreExcecutor.execute(rt, taskId) ;
			getResponse().redirectSeeOther(new StringBuilder("/magicflu/html/backup/restoreprogress.jsp?taskId=").append(taskId).toString());
		} else {
			Z7BackupTask bt = new Z7BackupTask();
			
			if("oneclick".equals(type)) {
				String copyToPath = SystemConfig.getInstance().getProperty("copyToPath") ;
				String error = null ;
				// An unset, blank, missing or non-directory copyToPath returns an HTML alert with
				// status 500 before any task starts.
				if(copyToPath == null || copyToPath.trim().equals("")) {
					error = "备份目录不存在" ;
				} else {
					if(!(new File(copyToPath)).exists()) {
						error = "备份目录不存在" ;
					} else if(!(new File(copyToPath)).isDirectory()) {
						error = "备份路径不是目录" ;
					}
				}
				
				if(error != null) {
					StringRepresentation result = new StringRepresentation(new StringBuilder("<script>alert('").append(error).append("，请重新设置备份目录');window.close();</script>").toString(), MediaType.TEXT_HTML) ;
					result.setCharacterSet(CharacterSet.UTF_8) ;
					getResponse().setStatus(Status.SERVER_ERROR_INTERNAL) ;
					return result ;
				}

				bt.setCopyToPath(copyToPath) ;
			}
				
			// A blank description, or one starting with the placeholder text, becomes a name
			// stamped with the current time.
			if(desc == null || desc.trim().equals("") || desc.startsWith("请输入描述")){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss") ;
				desc = new StringBuilder("备份文件_").append(sdf.format(new Date())).toString() ;
			}
			
			bt.setDesc(desc);
			bt.setFileName(taskId);
			// parseBoolean is true only for "true" in any case, so null means false.
			bt.setBackupStorageArea(Boolean.parseBoolean(includeStorageArea));
			
			BackupExcecutor.execute(bt, taskId) ;
			getResponse().redirectSeeOther(new StringBuilder("/magicflu/html/backup/backupprogress.jsp?taskId=").append(taskId).append("&oneclick=").append("oneclick".equals(type)).toString());
		}
		
		// The body is null because the redirect sends the client on.
		return null ;
	}

	@Override
	protected void removeItem() {
		throw new RuntimeException("该方法未实现");
	}

	@Override
	public void storeRepresentation(Representation entity) throws ResourceException {
		throw new RuntimeException("该方法未实现");
	}
	

}
