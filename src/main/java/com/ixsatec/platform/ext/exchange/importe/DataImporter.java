/*
 * Abstract base for import jobs: callers fill in settings through setters, and a subclass's
 * importData reads them between beforeImport and afterImport. createImporter picks the subclass
 * from a type code and gives it a random UUID task id, which keys the logger and is stored as the
 * storage area's last log. beforeImport starts logging, creates a fresh Progress, locks the target
 * form unless a new form is being generated, and commits import status "0". afterImport logs
 * totals and flushes an error CSV. Unless the job is one of several, it also sets status "100",
 * unlocks the form, and commits and closes its context.
 */
package com.ixsatec.platform.ext.exchange.importe;

import com.ixsatec.platform.ext.exchange.CSVProcessor;
import com.ixsatec.platform.ext.exchange.Logger;
import com.ixsatec.platform.ext.exchange.Progress;
import com.ixsatec.platform.ext.exchange.TargetUser;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.storage.StorageArea;

import java.util.Map;
import java.util.UUID;

public abstract class DataImporter {

	/**
	 * Type codes for createImporter: 0 MFD, 1 plain CSV, 3 form-generating CSV; 2 and any other
	 * value give a zipped CSV importer.
	 */
	public static final int IMPORT_TYPE_MFD = 0;
	public static final int IMPORT_TYPE_CSV = 1;
	public static final int IMPORT_TYPE_ZIPCSV = 2;
	public static final int IMPORT_TYPE_FORMCSV = 3;
	
	protected Form targetForm;
	protected String user;
	protected String userNo;
	/**
	 * Defaults to true here; CreateFormWithCSV also sets it true explicitly.
	 */
	private boolean ignoreUnqiue = true;
	/**
	 * When true, afterImport logs the totals but leaves logging unfinished, the form locked and
	 * uncommitted, and progress not finished, so whoever runs the batch must complete those steps.
	 */
	private boolean oneOfMultiple = false;
	
	/**
	 * Must be set before beforeImport, which updates and commits it through its own context.
	 */
	protected StorageArea storageArea;
	private int importType;
	private boolean generateForm;
	/**
	 * Copied to the CSV processor by CSVImporter.
	 */
	private boolean force = false;
	
	protected Logger logger;
	protected Progress progress;
	/**
	 * Set by the cancel implementations; CSVImporter also forwards cancellation to its processor.
	 */
	protected boolean canceled = false;
	protected boolean keepTime = false;
	protected boolean keepCreator = false;
	
	protected boolean updateCsv = false;
	
	//是否在导入时新建不存在的记录
	protected boolean insertNotExist = false;
	
	/**
	 * 更新策略
	 */
	protected int updateType = 0;
	
	/**
	 * 关联字段
	 */
	protected String updateField = null;
	
	//更新时匹配找到多条记录时处理常量
	public static int CSV_UPDATETYPE_UPDATEFIRST=0;
	/**
	 * updateType starts at 0, which matches CSV_UPDATETYPE_UPDATEFIRST.
	 */
	public static int CSV_UPDATETYPE_UPDATEALL=1;
	public static int CSV_UPDATETYPE_NOTUPDATE=2;
	
	private boolean updateMFD = false;
	/**
	 * Assigned by createImporter and reused as the logger key and as the storage area's last log.
	 */
	private String taskId;
	
	/**
	 * Starts paused; goOn clears the flag.
	 */
	protected boolean pause = true;
	/**
	 * Starts as a fresh MappingResult so importers can pass it on without a caller setting one.
	 */
	protected MappingResult mappingResult = new MappingResult();
	
	/**
	 * Created by CSVImporter.importData and null until then.
	 */
	protected CSVProcessor processor;
	
	private boolean importPriviledge = false;
	
	private boolean asSpaceUser = false;
	
	private boolean overrideExist = false;
	
	private String logoFile;
	
	private String productVersion;
	
	private String productUUID;
	
	private String loginLogoFile;
	
	private String mainpageLogoFile;
	
	private String productType;
	
	private String mainFormId;
	
	private String referenceFieldName;
	
	private String mainRecordId;
	
	
	public String getMainFormId() {
		return mainFormId;
	}

	public void setMainFormId(String mainFormId) {
		this.mainFormId = mainFormId;
	}

	public String getReferenceFieldName() {
		return referenceFieldName;
	}

	public void setReferenceFieldName(String referenceFieldName) {
		this.referenceFieldName = referenceFieldName;
	}

	public String getMainRecordId() {
		return mainRecordId;
	}

	public void setMainRecordId(String mainRecordId) {
		this.mainRecordId = mainRecordId;
	}
	public String getLoginLogoFile() {
		return loginLogoFile;
	}

	public void setLoginLogoFile(String loginLogoFile) {
		this.loginLogoFile = loginLogoFile;
	}

	public String getMainpageLogoFile() {
		return mainpageLogoFile;
	}

	public void setMainpageLogoFile(String mainpageLogoFile) {
		this.mainpageLogoFile = mainpageLogoFile;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getProductUUID() {
		return productUUID;
	}

	public void setProductUUID(String productUUID) {
		this.productUUID = productUUID;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public boolean isAsSpaceUser() {
		return asSpaceUser;
	}

	public void setAsSpaceUser(boolean asSpaceUser) {
		this.asSpaceUser = asSpaceUser;
	}
	
	public String getLogoFile() {
		return logoFile;
	}

	public void setLogoFile(String logoFile) {
		this.logoFile = logoFile;
	}

	public boolean isUpdateMFD() {
		return updateMFD;
	}

	public void setUpdateMFD(boolean updateMFD) {
		this.updateMFD = updateMFD;
	}

	public boolean isOneOfMultiple() {
		return oneOfMultiple;
	}

	public void setOneOfMultiple(boolean oneOfMultiple) {
		this.oneOfMultiple = oneOfMultiple;
	}
	
	public String getUpdateField() {
		return updateField;
	}

	public void setUpdateField(String updateField) {
		this.updateField = updateField;
	}

	public boolean isInsertNotExist() {
		return insertNotExist;
	}

	public void setInsertNotExist(boolean insertNotExist) {
		this.insertNotExist = insertNotExist;
	}


	public int getUpdateType() {
		return updateType;
	}

	public void setUpdateType(int updateType) {
		this.updateType = updateType;
	}

	public boolean isUpdateCsv() {
		return updateCsv;
	}

	public void setUpdateCsv(boolean updateCsv) {
		this.updateCsv = updateCsv;
	}


	
	protected boolean useCurrentLogon = false;
	
	protected Map<String, TargetUser> creatorMapping;
	
	
	
	public Map<String, TargetUser> getCreatorMapping() {
		return creatorMapping;
	}

	public void setCreatorMapping(Map<String, TargetUser> creatorMapping) {
		this.creatorMapping = creatorMapping;
	}

	public boolean isUseCurrentLogon() {
		return useCurrentLogon;
	}
	
	
	public void setUseCurrentLogon(boolean useCurrentLogon) {
		this.useCurrentLogon = useCurrentLogon;
	}
	public boolean isForce() {
		return force;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	public boolean isKeepCreator() {
		return keepCreator;
	}

	public void setKeepCreator(boolean keepCreator) {
		this.keepCreator = keepCreator;
	}

	public boolean isKeepTime() {
		return keepTime;
	}

	public void setKeepTime(boolean keepTime) {
		this.keepTime = keepTime;
	}

	/**
	 * The base resume only clears the flag; CSVImporter overrides it to resume its processor too.
	 */
	public void goOn() {
		this.pause = false;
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
	 * Each call gets a new random UUID task id; any code other than 0, 1 or 3, such as
	 * IMPORT_TYPE_ZIPCSV, falls through to a CSVImporter in zip mode.
	 */
	public static DataImporter createImporter(int importType){
		String taskId = UUID.randomUUID().toString();
	    DataImporter di = null;
		if (importType == DataImporter.IMPORT_TYPE_MFD ){
			di = new MFDImporter();
		} else if (importType == DataImporter.IMPORT_TYPE_CSV){
			di = new CSVImporter();
	    } else if (importType == DataImporter.IMPORT_TYPE_FORMCSV){
			di = new FormCSVImporter();
		} else {
			di = new CSVImporter();
			((CSVImporter)di).setZip(true);
		}
		di.setTaskId(taskId);
		return di;
	}
	
	/**
	 * Needs storageArea set and, unless generateForm is true, a targetForm bound to a context;
	 * logger and Progress are replaced on every call, so nothing from an earlier run carries over.
	 */
	protected void beforeImport(){
		logger = Logger.getLogger(30, taskId);
		logger.startLogging();
		progress = new Progress();
		if (!generateForm){
			progress.setStatus("开始锁定表单和存储文件...");
			// The stored form is reloaded and replaces the caller's object before it is locked and
			// attached to the storage area.
			targetForm = (Form)targetForm.getContext().load(targetForm);
			targetForm.getContext().lock(targetForm);
			storageArea.setForm(targetForm);
		} else {
			progress.setStatus("开始锁定存储文件...");
			progress.setPause(2);
		}
	
		// Status "0" marks the import started and afterImport sets "100"; committing here makes
		// the status and lock visible before the long import runs.
		storageArea.setImportStatus("0");
		storageArea.setLastLog(taskId);
		storageArea.getContext().update(storageArea);
		storageArea.getContext().commit();
	}
	
	/**
	 * Runs from the subclass's finally block, so it also runs after failures; it needs targetForm
	 * non-null because the form's label is passed to the error CSV flush.
	 */
	protected void afterImport(){
		logger.log("数据文件中的数据一共：" + progress.getTotalRecords() + "条", 0);
		logger.log("成功导入：" + progress.getSuccessCounter() + "条  " 
		  + "导入失败：" + progress.getFailCounter() + "条", 0);
		String errorCsvFilePath = logger.flushErrorCsv(targetForm.getLabel());
		// Logged only when the flush returns a path.
		if (errorCsvFilePath != null){
			logger.log("导入失败的数据记录在服务器"+errorCsvFilePath+"里", 0);
		}
		if (!this.oneOfMultiple){
			logger.finishLogging();
			storageArea.setImportStatus("100");
			storageArea.getContext().update(storageArea);
			targetForm.getContext().unlock(targetForm);
			targetForm.getContext().commit();
			targetForm.getContext().close();
			// A corrupted run keeps the error status the subclass set and is not marked finished.
			if (!progress.isCorrupted()){
				progress.setStatus("数据导入完毕");
				progress.setFinished(true);
			}
		}
	}
	
	/**
	 * Must stop a running import; CSVImporter sets canceled and cancels its processor.
	 */
	public abstract void cancel();

	public boolean isImportPriviledge() {
		return importPriviledge;
	}

	public void setImportPriviledge(boolean importPriviledge) {
		this.importPriviledge = importPriviledge;
	}

	public boolean isOverrideExist() {
		return overrideExist;
	}

	public void setOverrideExist(boolean overrideExist) {
		this.overrideExist = overrideExist;
	}
}
