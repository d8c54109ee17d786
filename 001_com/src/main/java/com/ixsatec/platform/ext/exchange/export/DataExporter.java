/*
 * Base class for data exports. It holds the settings (form, field list, where condition,
 * numbering, anonymity and attachment mode) plus the logger, progress and cancel flag shared with
 * subclasses. createExporter picks a subclass from a type code and gives it a random task id,
 * which also names the output file under the configured export directory. beforeExport creates the
 * logger and progress, stores a storage-area record, then loads and locks the form and commits.
 * afterExport relies on that state: it logs the totals, updates the record with status, line
 * counts and file size, unlocks the form, commits and closes the context, and marks the progress
 * finished unless it is corrupted.
 */
package com.ixsatec.platform.ext.exchange.export;

import com.ixsatec.platform.ext.exchange.Logger;
import com.ixsatec.platform.ext.exchange.Progress;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.storage.StorageArea;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public abstract class DataExporter {
	
	/**
	 * Type codes read by createExporter: 0 gives MFDWriter, 1 gives PlainCsvWriter, and any other
	 * value gives ZipCsvWriter.
	 */
	public static final int EXPORT_TYPE_MFD = 0;
	public static final int EXPORT_TYPE_CSV = 1;
	public static final int EXPORT_TYPE_ZIPCSV = 2;
	
	protected Form form;
	protected String newFormlabel;
	public String getNewFormlabel() {
		return newFormlabel;
	}

	public void setNewFormlabel(String newFormlabel) {
		this.newFormlabel = newFormlabel;
	}

	protected String user;
	protected String userNo;
	
	protected StorageArea storageArea;
	
	/**
	 * Appended verbatim after " where " in the export queries, so it must be a complete SQL
	 * condition.
	 */
	protected String whereSql;
	
	private int exportType;
	
	protected Logger logger;
	protected Progress progress;
	/**
	 * Set by cancel or setCanceled; CSVWriter checks it once before each row.
	 */
	private boolean canceled = false;
	
	protected String taskId;
	
	protected String filePath;
	
	protected List<String> selectedFieldNames = new ArrayList<String>();
	
	protected AppendAttachmentListener attachmentListener;
	
	protected int totalRecords;
	
	protected int startLine;
	

	private boolean exportNumber = false;
	
	private boolean exportAsAnonymous = false;
	
	/**
	 * Attachment mode as used by CSVWriter: 0 exports attachment columns empty, 1 exports stored
	 * values, 2 turns attachment, html and webpage2 fields into URLs.
	 */
	private int exportAttachment = 0;
	
	public int getExportAttachment() {
		return exportAttachment;
	}

	public void setExportAttachment(int exportAttachment) {
		this.exportAttachment = exportAttachment;
	}

	public boolean isExportAsAnonymous() {
		return exportAsAnonymous;
	}

	public void setExportAsAnonymous(boolean exportAsAnonymous) {
		this.exportAsAnonymous = exportAsAnonymous;
	}
	
	public boolean isExportNumber() {
		return exportNumber;
	}

	public void setExportNumber(boolean exportNumber) {
		this.exportNumber = exportNumber;
	}
	
	

	public int getTotalRecords() {
		return totalRecords;
	}

	public void setTotalRecords(int totalRecords) {
		this.totalRecords = totalRecords;
	}

	public int getStartLine() {
		return startLine;
	}

	public void setStartLine(int startLine) {
		this.startLine = startLine;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public List<String> getSelectedFieldNames() {
		return selectedFieldNames;
	}

	public void setSelectedFieldNames(List<String> selectedFieldNames) {
		this.selectedFieldNames = selectedFieldNames;
	}
	
	

	public AppendAttachmentListener getAttachmentListener() {
		return attachmentListener;
	}

	public void setAttachmentListener(AppendAttachmentListener attachmentListener) {
		this.attachmentListener = attachmentListener;
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public Progress getProgress() {
		return progress;
	}

	public void setProgress(Progress progress) {
		this.progress = progress;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public int getExportType() {
		return exportType;
	}

	public void setExportType(int exportType) {
		this.exportType = exportType;
	}

	public String getWhereSql() {
		return whereSql;
	}

	public void setWhereSql(String whereSql) {
		this.whereSql = whereSql;
	}

	public Form getForm() {
		return form;
	}

	public void setForm(Form form) {
		this.form = form;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUserNo() {
		return userNo;
	}

	public void setUserNo(String userNo) {
		this.userNo = userNo;
	}

	public StorageArea getStorageArea() {
		return storageArea;
	}

	public void setStorageArea(StorageArea storageArea) {
		this.storageArea = storageArea;
	}

	public abstract void exportData();
	
	public static DataExporter createExporter(
			int exportType) {
		// The task id is both the registry key and the output file name.
		String taskId = UUID.randomUUID().toString();
		DataExporter exporter = null;
		
		if(exportType == 0){
			exporter = new MFDWriter();
			// Only the MFD exporter gets an attachment listener; the CSV variants leave it null.
			exporter.setAttachmentListener(new AppendAttachmentListener());
		}else if(exportType == 1){
			exporter = new PlainCsvWriter();
		}else{
			exporter = new ZipCsvWriter();
		}
		
		exporter.setTaskId(taskId);
		String exportDir = SystemConfig.getInstance().getProperty("form.export");
		// With an export directory of /data/export, the file is /data/export/ followed by the
		// UUID.
		exporter.setFilePath(exportDir + "/" + taskId);
		
		return exporter;
	}
	
	/**
	 * Only raises the flag; a running export stops at its next per-row check.
	 */
	public void cancel(){
		this.canceled = true;
	}
	
	protected void beforeExport(){
		logger = Logger.getLogger(30, taskId);
		logger.startLogging();
		
		progress = new Progress();
		progress.setStatus("开始创建数据文件...");
		
		// A description still starting with the input placeholder is replaced by a fixed prefix
		// plus the current timestamp.
		if(this.storageArea.getDesc().startsWith("请输入描述")){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			
			String desc = "数据文件";
			
			desc = desc + "_" + sdf.format(new Date());
			
			this.storageArea.setDesc(desc);
		}
		
		this.storageArea.setFile(taskId);
		this.storageArea.setFileSize("0字节");
		this.storageArea.setStatus("0");
		this.storageArea.setLastLog(taskId);
		// create returns the persisted record, which replaces the field so that afterExport
		// updates the stored instance.
		this.storageArea = (StorageArea)this.storageArea.getContext().create(this.storageArea);

		progress.setStatus("开始锁定表单和存储文件...");

		// The form is reloaded through its context before locking, and the commit below covers
		// both the new storage record and the lock.
		form = (Form) form.getContext().load(form);
		form.getContext().lock(form);
		
		storageArea.getContext().commit();
	}
	
	protected void afterExport(){
		this.logger.log("本次预期导出的数据一共："+this.progress.getTotalRecords()+"条", 0);
		this.logger.log("成功导出："+this.progress.getSuccessCounter()+"条  "+"导出失败："+this.progress.getFailCounter()+"条", 0);
		logger.finishLogging();
		
		storageArea.setStatus("100");
		storageArea.setTotalLines(progress.getTotalRecords()+3);
		storageArea.setStartLine(3);
		
		// Integer division in KB. A file under 1024 bytes is reported in bytes (800 gives "800
		// bytes"), and 5000 bytes gives "4K".
		long fileLength = new File(this.filePath).length()/1024;
		if(fileLength<1)
			storageArea.setFileSize(new File(this.filePath).length()+"字节");
		else
			storageArea.setFileSize(fileLength+"K");
	
		storageArea.getContext().update(storageArea);
		
		form.getContext().unlock(form);
		form.getContext().commit();
		form.getContext().close();
		
		// A corrupted export keeps its error status and is never marked finished.
		if(!progress.isCorrupted()){
			progress.setStatus("数据导出完毕");
			progress.setFinished(true);
		}
	}
}
