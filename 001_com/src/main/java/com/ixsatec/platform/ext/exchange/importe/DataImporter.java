/*
 * Base for import jobs that load outside data into a form's storage area, tracked by a logger, a
 * progress object and a task id. createImporter picks a concrete subclass by type code and gives
 * it a fresh random task id. A subclass's importData is expected to call beforeImport first and
 * afterImport last. beforeImport starts logging, locks the target form unless a form is to be
 * generated, and marks the storage area as importing. afterImport logs the totals, marks the area
 * at 100, then unlocks, commits and closes the form's context.
 */
package com.ixsatec.platform.ext.exchange.importe;

import com.ixsatec.platform.ext.exchange.CSVProcessor;
import com.ixsatec.platform.ext.exchange.Logger;
import com.ixsatec.platform.ext.exchange.Progress;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.storage.StorageArea;

import java.util.UUID;

public abstract class DataImporter {
	/**
	 * Type codes read by createImporter; any value other than MFD, CSV or FORMCSV yields a zipped
	 * CSV importer.
	 */
	public static final int IMPORT_TYPE_MFD = 0;
	public static final int IMPORT_TYPE_CSV = 1;
	public static final int IMPORT_TYPE_ZIPCSV = 2;
	public static final int IMPORT_TYPE_FORMCSV = 3;
	protected Form targetForm;
	protected String user;
	protected String userNo;
	/**
	 * Starts true; in this class it is only stored and exposed through its accessors.
	 */
	private boolean ignoreUnqiue = true;
	protected StorageArea storageArea;
	private int importType;
	private boolean generateForm;
	private boolean force = false;
	protected Logger logger;
	protected Progress progress;
	/**
	 * FormCSVImporter.cancel sets this to true; nothing in this class reads it.
	 */
	protected boolean canceled=false;
	protected boolean keepTime=false;
	private String taskId;
	/**
	 * Starts true and is cleared only by goOn; FormCSVImporter passes its own false to the
	 * processor rather than reading this.
	 */
	protected boolean pause=true;
	
	protected MappingResult mappingResult=new MappingResult();
	protected CSVProcessor processor;
	
	public boolean isForce() {
		return force;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	public boolean isKeepTime() {
		return keepTime;
	}

	public void setKeepTime(boolean keepTime) {
		this.keepTime = keepTime;
	}

	public void goOn(){
		pause=false;
	}
	
	public MappingResult getMappingResult() {
		return mappingResult;
	}

	public void setMappingResult(MappingResult mappingResult) {
		this.mappingResult = mappingResult;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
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

	public boolean isGenerateForm() {
		return generateForm;
	}

	public void setGenerateForm(boolean generateForm) {
		this.generateForm = generateForm;
	}

	public int getImportType() {
		return importType;
	}

	public void setImportType(int importType) {
		this.importType = importType;
	}

	public Form getTargetForm() {
		return targetForm;
	}

	public void setTargetForm(Form targetForm) {
		this.targetForm = targetForm;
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

	public boolean isIgnoreUnqiue() {
		return ignoreUnqiue;
	}

	public void setIgnoreUnqiue(boolean ignoreUnqiue) {
		this.ignoreUnqiue = ignoreUnqiue;
	}

	public StorageArea getStorageArea() {
		return storageArea;
	}

	public void setStorageArea(StorageArea storageArea) {
		this.storageArea = storageArea;
	}

	public abstract void importData();
	
	/**
	 * Each call creates a new importer with a fresh random UUID as its task id, which
	 * ImportExcecutor can later use to look it up.
	 */
	public static DataImporter createImporter(int importType){
		String taskId = UUID.randomUUID().toString();
		DataImporter di=null;
		if(importType==DataImporter.IMPORT_TYPE_MFD){
			di=new MFDImporter();
		}else if(importType==DataImporter.IMPORT_TYPE_CSV){
			di= new CSVImporter();
		}else if (importType == DataImporter.IMPORT_TYPE_FORMCSV) {
			di = new FormCSVImporter();
		}else{
			// any other type is treated as a zipped CSV import
			di= new CSVImporter();
			((CSVImporter)di).setZip(true);
		}
		di.setTaskId(taskId);
		return di;
	}
	
	/**
	 * Must run before anything touches logger or progress, since both are created here and
	 * afterImport reads them; targetForm and storageArea must already be set.
	 */
	protected void beforeImport() {		
		logger = Logger.getLogger(30, taskId);
		logger.startLogging();
		
		progress = new Progress();
		progress.setStatus("开始锁定表单和存储文件...");
		// An existing target form is reloaded from its context before locking, so the lock and the
		// storage area refer to the persisted copy; in generate mode there is no form to lock yet,
		// and progress.setPause(2) is called instead.
		if(!generateForm){
			targetForm = (Form)targetForm.getContext().load(targetForm);
			targetForm.getContext().lock(targetForm);
			storageArea.setForm(targetForm);
		}else{
			progress.setPause(2);
		}		
		// Status "0" and the task id as last log are committed at once, before any data is read.
		storageArea.setImportStatus("0");
		storageArea.setLastLog(taskId);
		storageArea.getContext().update(storageArea);
		storageArea.getContext().commit();
	}

	/**
	 * The storage-area update here is not committed directly; the commit below goes through the
	 * form's context, which is then closed.
	 */
	protected void afterImport() {
		logger.log("数据文件中的数据一共：" + progress.getTotalRecords() + "条", 0);
		logger.log("成功导入：" + progress.getSuccessCounter() + "条  " + "导入失败："
				+ progress.getFailCounter() + "条", 0);
				
		logger.finishLogging();
		storageArea.setImportStatus("100");
		storageArea.getContext().update(storageArea);

		targetForm.getContext().unlock(targetForm);
		targetForm.getContext().commit();
		targetForm.getContext().close();
		
		// A corrupted progress keeps the error status its importer set instead of being marked
		// finished.
		if(!progress.isCorrupted()){
			progress.setStatus("数据导入完毕");
			progress.setFinished(true);
		}
	}
	
	public abstract void cancel();
}
