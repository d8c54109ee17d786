/*
 * Serves a request that starts either a backup or a restore, chosen by whether the route carries a
 * backupId. The constructor reads the route attributes and splits the encoded description into the
 * text and two inclusion flags. representItem then builds the matching task, hands it to its
 * executor under a fresh UUID, and redirects the client to a progress page keyed by that id.
 * One-click backups first check the configured copy directory and answer with an HTML alert page
 * if it is unusable.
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

/**
 * 备份与恢复
 *
 */
public class OperatorResource extends ItemResource{
	
	private String backupId;
	private String desc;
	private String type;
	private String includeStorageArea;
	private String includeFiles;
	
	public OperatorResource(Context context, Request request, Response response) {
		super(context, request, response);
		
		backupId = (String) request.getAttributes().get("backupId");
		/*设置参数*/
		desc = (String) request.getAttributes().get("desc");		
		
		try{
			// A null desc makes decode throw; the empty catch leaves it null, so the flags below
			// stay null and later parse as false.
			desc = URLDecoder.decode(desc, "UTF-8");
		}catch(Exception ex){
		}
		
		if (desc != null ){
			// Example: "nightly backupStorageArea=truebackupFile=false" gives desc "nightly ",
			// includeStorageArea "true" and includeFiles "false"; with no markers the area flag is
			// "" and files default to "true".
			String[] parts = desc.split("backupStorageArea=");
			desc = parts[0];
			String[] sparts = (parts.length > 1 ? parts[1] : "").split("backupFile=");
			includeStorageArea = sparts[0];
			includeFiles = sparts.length > 1 ? sparts[1] : "true";
		}
		type = (String) request.getAttributes().get("type");
		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("BackupFile"), new Binding());
		this.setItemContext(itemContext);
	}

	@Override
	public void acceptRepresentation(Representation entity)
			throws ResourceException {
		throw new RuntimeException("该方法未实现");
	}

	@Override
	protected Representation representItem(Variant variant) {
		String taskId = UUID.randomUUID().toString();
		if (backupId == null ){//备份
			//判断一键备份目录是否有效
			Z7BackupTask bt = new Z7BackupTask();
			if ("oneclick".equals(type)){
				String copyToPath = SystemConfig.getInstance().getProperty("copyToPath");
				String error = null;
				// A blank or missing copyToPath is reported the same way as a path that does not
				// exist.
				if (copyToPath != null && !copyToPath.trim().equals("")){
					if (!new File(copyToPath).exists()){
						error = "备份目录不存在";
					}else if (!new File(copyToPath).isDirectory()){
						error = "备份路径不是目录";
					}
				}else{
					error = "备份目录不存在";
				}
				if (error != null){
					StringRepresentation result = new StringRepresentation("<script>alert('"+error+"，请重新设置备份目录');window.close();</script>",MediaType.TEXT_HTML);
					result.setCharacterSet(CharacterSet.UTF_8);
					getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
					return result;
				}
				bt.setCopyToPath(copyToPath);
			}
			
			// The text is also replaced when it starts with the input box's placeholder, using the
			// current time as yyyy-MM-dd_HH_mm_ss.
			if (desc == null || desc.trim().equals("") || desc.startsWith("请输入描述")){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
				desc ="备份文件_"+sdf.format(new Date());
			}			
			bt.setDesc(desc);
			// The task id doubles as the backup file name, so both share one UUID.
			bt.setFileName(taskId);
			bt.setBackupStorageArea(Boolean.parseBoolean(includeStorageArea));
			bt.setBackupFile(Boolean.parseBoolean(includeFiles));
			
			BackupExcecutor.execute(bt, taskId);
			int counter = 0;
			// Polls every 100 ms until the executor registers the task, giving up after about 30
			// seconds; the redirect happens either way.
			while(BackupExcecutor.getTask(taskId) == null ){
				try{
					Thread.sleep(100);
					if (counter++ > 300){
						break;//三十秒无法查询到则不再查询
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			// The oneclick query value is the literal "true" or "false" from the type check.
			getResponse().redirectSeeOther("/magicflu/html/backup/backupprogress.jsp?taskId="+taskId+"&oneclick="+("oneclick".equals(type)));
		}else{
			RestoreTask rt = new Z7RestoreTask();
			rt.setBackupId(backupId);
			
			
			RestoreExcecutor.execute(rt, taskId);
			getResponse().redirectSeeOther("/magicflu/html/backup/restoreprogress.jsp?taskId="+taskId);
		}
		// No body is returned because the response already holds the 303 redirect.
		return null;
	}

	@Override
	protected void removeItem() {
		throw new RuntimeException("该方法未实现");
	}

	@Override
	public void storeRepresentation(Representation entity)
			throws ResourceException {
		throw new RuntimeException("该方法未实现");
	}

}
