/*
 * Exposes the backup destination and auto-backup schedule as a REST resource. A POST takes the
 * target directory from the request's "path" attribute and ten form fields. It writes them all
 * into the SystemConfig singleton, saves the config unless in debug mode, and then calls
 * AutoBackupJob.schedule. A GET reads the same keys back from SystemConfig and returns them as
 * newline-separated plain text in a fixed order, so clients must read the values by position.
 */
package com.ixsatec.platform.ext.backup;

import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.exception.DefaultItemExceptionHandler;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.File;
import java.net.URLDecoder;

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

public class CopyToPathResource extends ItemResource {
	/**
	 * Raw route attribute captured at construction, still URL-encoded; acceptRepresentation
	 * replaces it with the decoded form.
	 */
	private String path;
	public CopyToPathResource(Context context, Request request,
			Response response) {
		super(context, request, response);
		path = (String) request.getAttributes().get("path");
		// Each resource instance gets its own ItemContext using DefaultItemExceptionHandler.
		ItemContext ic = new ItemContext();
		ic.setExceptionHandler(new DefaultItemExceptionHandler());
		this.setItemContext(ic);
	}

	@Override
	public void acceptRepresentation(Representation entity)
			throws ResourceException {
		try{
		// Null paths and whitespace-only paths are rejected before anything is written to the
		// configuration.
		if (path == null || path.trim().equals("")){
			throw new ItemException("备份目录不能为空");
		}
		// Decoding happens after the blank check, so the check sees the encoded text; for example
		// "a%20b" passes and becomes "a b".
		path = URLDecoder.decode(path, "UTF-8");
		File file = new File(path);
		// mkdirs also creates missing parent directories; it returns false for an existing
		// directory, and that result is ignored, so saving the same path again proceeds normally.
		file.mkdirs();
		
		SystemConfig.getInstance().setProperty("copyToPath", path);
		/*自动备份设置*/
		String backupStorageAreaAuto = getRequest().getEntityAsForm().getFirstValue("backupStorageAreaAuto");
		String backupFileAuto = getRequest().getEntityAsForm().getFirstValue("backupFileAuto");
		String cronStringBackup = getRequest().getEntityAsForm().getFirstValue("cronStringBackup");
		String cronFormStringBackup = getRequest().getEntityAsForm().getFirstValue("cronFormStringBackup");
		String enableAutoBackup = getRequest().getEntityAsForm().getFirstValue("enableAutoBackup");
		String startTimeBackup = getRequest().getEntityAsForm().getFirstValue("startTimeBackup");
		String endTimeBackup = getRequest().getEntityAsForm().getFirstValue("endTimeBackup");
		String recentFileNumber = getRequest().getEntityAsForm().getFirstValue("recentFileNumber");
		String recentDays = getRequest().getEntityAsForm().getFirstValue("recentDays");
		String recentDaysFileNumber = getRequest().getEntityAsForm().getFirstValue("recentDaysFileNumber");
		
		// All ten schedule values are set before the config is saved and the job rescheduled
		// below.
		SystemConfig.getInstance().setProperty("backupStorageAreaAuto", backupStorageAreaAuto);
		SystemConfig.getInstance().setProperty("backupFileAuto", backupFileAuto);
		SystemConfig.getInstance().setProperty("cronStringBackup", cronStringBackup);
		SystemConfig.getInstance().setProperty("cronFormStringBackup", cronFormStringBackup);
		SystemConfig.getInstance().setProperty("enableAutoBackup", enableAutoBackup);
		SystemConfig.getInstance().setProperty("startTimeBackup", startTimeBackup);
		SystemConfig.getInstance().setProperty("endTimeBackup", endTimeBackup);
		SystemConfig.getInstance().setProperty("recentFileNumber", recentFileNumber);
		SystemConfig.getInstance().setProperty("recentDays", recentDays);
		SystemConfig.getInstance().setProperty("recentDaysFileNumber", recentDaysFileNumber);
		
		// In debug mode the values are only set in memory and save is skipped.
		if (!SystemConfig.getInstance().isDebug()){
			SystemConfig.getInstance().save();
		}
		getResponse().setStatus(Status.SUCCESS_OK);
		
		// Runs after the config is written and the status is set; an exception here still reaches
		// the catch below.
		AutoBackupJob.schedule();
		}catch(Exception ex){
			// Every failure, including the blank-path ItemException and decoding errors, is passed
			// to handleException with its message.
			handleException(ex.getMessage(), ex);
		}
	}

	@Override
	protected Representation representItem(Variant variant) {
		Representation result = null;
		// copyToPath defaults to an empty string, so the first output line is never the text
		// "null".
		String path = SystemConfig.getInstance().getProperty("copyToPath");
		path = path==null ? "" : path;
		
		String backupStorageAreaAuto = SystemConfig.getInstance().getProperty("backupStorageAreaAuto");
		String backupFileAuto = SystemConfig.getInstance().getProperty("backupFileAuto");
		String cronStringBackup = SystemConfig.getInstance().getProperty("cronStringBackup");
		String cronFormStringBackup = SystemConfig.getInstance().getProperty("cronFormStringBackup");
		String enableAutoBackup = SystemConfig.getInstance().getProperty("enableAutoBackup");
		String startTimeBackup = SystemConfig.getInstance().getProperty("startTimeBackup");
		String endTimeBackup = SystemConfig.getInstance().getProperty("endTimeBackup");
		String recentFileNumber = SystemConfig.getInstance().getProperty("recentFileNumber");
		String recentDays = SystemConfig.getInstance().getProperty("recentDays");
		String recentDaysFileNumber = SystemConfig.getInstance().getProperty("recentDaysFileNumber");
		
		// Only these six default to empty; backupStorageAreaAuto, backupFileAuto, enableAutoBackup
		// and cronFormStringBackup print as "null" when unset.
		cronStringBackup = cronStringBackup==null ? "" : cronStringBackup;
		startTimeBackup = startTimeBackup==null ? "" : startTimeBackup;
		endTimeBackup = endTimeBackup==null ? "" : endTimeBackup;
		recentFileNumber = recentFileNumber==null ? "" : recentFileNumber;
		recentDays = recentDays==null ? "" : recentDays;
		recentDaysFileNumber = recentDaysFileNumber==null ? "" : recentDaysFileNumber;
		
		StringBuffer sb = new StringBuffer();
	    // Eleven lines, with no trailing newline, in this order: path, storage area, file, enable
	    // flag, cron form, cron string, start, end, recentFileNumber, recentDays,
	    // recentDaysFileNumber. The enable flag and the cron form come before the cron string,
	    // which differs from the order they are read.
	    sb.append(path+"\n");
	    sb.append(backupStorageAreaAuto+"\n");
	    sb.append(backupFileAuto+"\n");
	    sb.append(enableAutoBackup+"\n");
	    sb.append(cronFormStringBackup+"\n");
	    sb.append(cronStringBackup+"\n");
	    sb.append(startTimeBackup+"\n");
	    sb.append(endTimeBackup+"\n");
	    sb.append(recentFileNumber+"\n");
	    sb.append(recentDays+"\n");
	    sb.append(recentDaysFileNumber);
		result = new StringRepresentation(sb.toString(),MediaType.TEXT_PLAIN);
		// UTF-8 is declared so that clients decode non-ASCII directory names correctly.
		result.setCharacterSet(CharacterSet.UTF_8);
		return result;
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
