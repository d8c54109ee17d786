/*
 * Base for export jobs that write a form's records to a file and track each job in a storage-area
 * record. A caller gets an instance from createExporter, which picks the subclass and assigns a
 * random task id and output path. The caller then fills in the query, form, form view, storage
 * area and options through setters before calling exportData. Subclasses bracket their work with
 * beforeExport, which opens the logger and progress, saves the storage record and locks the form,
 * and afterExport, which records counts and file size, unlocks the form and commits. The canceled
 * flag lets another thread ask a running job to stop.
 */
package com.ixsatec.platform.ext.exchange.export;

import com.ixsatec.platform.ext.exchange.Logger;
import com.ixsatec.platform.ext.exchange.Progress;
import com.ixsatec.platform.ext.exchange.multiple.MultipleMFDWriter;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.relation.exchange.FormView;
import com.ixsatec.platform.ext.form.storage.StorageArea;
import com.ixsatec.platform.helper.MessageBundle;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class DataExporter {
	/**
	 * Codes accepted by createExporter. EXPORT_TYPE_ZIPCSV has no branch of its own there; it
	 * reaches ZipCsvWriter through the final else, as does any unknown code.
	 */
	public static final int EXPORT_TYPE_MFD = 0;
	public static final int EXPORT_TYPE_CSV = 1;
	public static final int EXPORT_TYPE_ZIPCSV = 2;
	public static final int EXPORT_TYPE_MULTIPLEMFD = 3;
	public static final int EXPORT_TYPE_SPACE = 4;
	protected FormView formView;
	protected Form form;
	protected String newFormlabel;
	public String getNewFormlabel() {
		return newFormlabel;
	}

	public void setNewFormlabel(String newFormlabel) {
		this.newFormlabel = newFormlabel;
	}
	private Map<String,String> userList = new HashMap<String,String>();

	private String formIds;

	private String websiteIds;

	private String title;

	private String desc;

	private String appId;

	private String productInstanceId;

	private String serverName;
	
	protected String user;
	protected String userNo;
	public Map<String, String> getUserList() {
		return userList;
	}

	public void setUserList(Map<String, String> userList) {
		this.userList = userList;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getProductInstanceId() {
		return productInstanceId;
	}

	public void setProductInstanceId(String productInstanceId) {
		this.productInstanceId = productInstanceId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getFormIds() {
		return formIds;
	}

	public void setFormIds(String formIds) {
		this.formIds = formIds;
	}

	public String getWebsiteIds() {
		return websiteIds;
	}

	public void setWebsiteIds(String websiteIds) {
		this.websiteIds = websiteIds;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
	protected StorageArea storageArea;
	protected String whereSql;
	protected String querySql;

	protected Map<String, Integer> cantExportFields = new HashMap<String, Integer>();

	private int exportType;

	protected Logger logger;
	protected Progress progress;

	public Map<String, Integer> getCantExportFields() {
		return cantExportFields;
	}

	public String getCountSql() {
		return countSql;
	}

	public void setCountSql(String countSql) {
		this.countSql = countSql;
	}

	public String getQuerySql() {
		return querySql;
	}

	public void setQuerySql(String querySql) {
		this.querySql = querySql;
	}

	public List<Object> getWhereParameters() {
		return whereParameters;
	}

	public void setWhereParameters(List<Object> whereParameters) {
		this.whereParameters = whereParameters;
	}

	protected String countSql;
	protected List<Object> whereParameters;

	/**
	 * Set from another thread through cancel or setCanceled; within this class only isCanceled
	 * reads it.
	 */
	private boolean canceled = false;

	protected String taskId;

	protected String filePath;

	protected List<String> selectedFieldNames = new ArrayList<String>();

	protected AppendAttachmentListener attachmentListener;

	/**
	 * These are plain holders here; afterExport takes its counts from progress and a fixed start
	 * line of 3, not from these fields.
	 */
	protected int totalRecords;
	protected int startLine;

	private boolean exportNumber = false;
	private boolean exportAsAnonymous = false;
	private boolean protectMFD = false;
	private String productId;
	private String validDays;

	private int exportAttachment = 0;
	private boolean exportPriviledge = false;
	private boolean exportSpaceUser = false;
	private int exportAttachmentLink = 1;

	public boolean isProtectMFD() {
		return protectMFD;
	}

	public void setProtectMFD(boolean protectMFD) {
		this.protectMFD = protectMFD;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getValidDays() {
		return validDays;
	}

	public void setValidDays(String validDays) {
		this.validDays = validDays;
	}
	
	public boolean isExportPriviledge() {
		return exportPriviledge;
	}
	
	public void setExportPriviledge(boolean exportPriviledge) {
		this.exportPriviledge = exportPriviledge;
	}

	public boolean isExportSpaceUser() {
		return exportSpaceUser;
	}

	public void setExportSpaceUser(boolean exportSpaceUser) {
		this.exportSpaceUser = exportSpaceUser;
	}

	public int getExportAttachment() {
		return exportAttachment;
	}
	
	public void setExportAttachment(int exportAttachment) {
		this.exportAttachment = exportAttachment;
	}
	
	public int getExportAttachmentLink() {
		return exportAttachmentLink;
	}
	
	public void setExportAttachmentLink(int exportAttachmentLink) {
		this.exportAttachmentLink = exportAttachmentLink;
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

	public FormView getFormView() {
		return formView;
	}

	public void setFormView(FormView formView) {
		this.formView = formView;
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

	/**
	 * Subclasses produce the file at filePath; each subclass decides whether to call beforeExport
	 * and afterExport.
	 */
	public abstract void exportData();

	/**
	 * Maps the export code to a writer, where EXPORT_TYPE_SPACE gives a MultipleMFDWriter switched
	 * into space mode. It then assigns a fresh UUID task id and a path made of the form.export
	 * directory plus that id. For example, a property value of /data/export yields /data/export/
	 * followed by the UUID.
	 */
	public static DataExporter createExporter(int exportType) {
		String taskId = UUID.randomUUID().toString();
		DataExporter de = null;
		if (exportType == EXPORT_TYPE_MFD) {
			de = new MFDWriter();
		} else if (exportType == EXPORT_TYPE_CSV) {
			de = new PlainCsvWriter();
		} else if (exportType == EXPORT_TYPE_MULTIPLEMFD) {
			de = new MultipleMFDWriter();
		} else if (exportType == EXPORT_TYPE_SPACE) {
			MultipleMFDWriter mmdw = new MultipleMFDWriter();
			mmdw.setExportSpace(true);
			de = mmdw;
		} else {
			de = new ZipCsvWriter();
		}

		de.setTaskId(taskId);

		String exportDir = SystemConfig.getInstance().getProperty("form.export");
		de.setFilePath(exportDir + "/" + taskId);

		return de;
	}

	public void cancel() {
		canceled = true;
	}

	/**
	 * Must run before any record is written. It needs taskId, storageArea and form already set,
	 * and it creates the logger and progress that afterExport and the subclasses rely on.
	 */
	protected void beforeExport() {

		logger = Logger.getLogger(30, taskId);
		logger.startLogging();

		progress = new Progress();
		progress.setStatus("开始创建数据文件...");

		// A null, blank or still-placeholder description is replaced with a fixed label plus the
		// current time, written as year_month_day_hour_minute_second with each part joined by
		// underscores.
		if (storageArea.getDesc() == null || storageArea.getDesc().trim().length() == 0
				|| storageArea.getDesc().startsWith("请输入描述")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			java.lang.String desc = "数据文件";
			desc += "_" + sdf.format(new Date());

			storageArea.setDesc(desc);
		}
		// The record starts at status 0 with a size of zero bytes, and its file and last-log both
		// point at the task id; afterExport later moves the status to 100 and sets the real size.
		storageArea.setFile(taskId);
		storageArea.setFileSize("0" + MessageBundle.getMessage("bytes", TransactionContext.getCurrentI18N()));
		storageArea.setStatus("0");
		storageArea.setLastLog(taskId);

		// create returns the stored instance, which replaces the field so that the later update in
		// afterExport acts on the persisted record.
		storageArea = (StorageArea) storageArea.getContext().create(storageArea);

		// The form is locked after the storage record is created and before the commit;
		// afterExport is the only place here that unlocks it.
		progress.setStatus("开始锁定表单和存储文件...");
		this.form.getContext().lock(form);

		storageArea.getContext().commit();
	}

	/**
	 * Expects beforeExport to have run and the finished file to sit at filePath, because it reads
	 * the logger, the progress and the file length. It closes the form's context at the end, so
	 * nothing can write through that context afterwards.
	 */
	protected void afterExport() {
		logger.log("本次预期导出的数据一共：" + progress.getTotalRecords() + "条", 0);
		logger.log("成功导出：" + progress.getSuccessCounter() + "条  " + "导出失败：" + progress.getFailCounter() + "条",
				0);
		logger.finishLogging();

		storageArea.setStatus("100");
		storageArea.setTotalLines(progress.getTotalRecords() + 3);// 多算3条任务开始记录
		storageArea.setStartLine(3);
		// Size is whole kilobytes by integer division, falling back to bytes below 1 KB. For
		// example, 500 bytes gives 0 and is shown as 500 plus the localized bytes word, while 2500
		// bytes gives 2 and is shown as 2K. A missing file reads as length 0.
		long fileLength = new File(filePath).length() / 1024;
		if (fileLength < 1)
			storageArea.setFileSize(new File(filePath).length()
					+ MessageBundle.getMessage("bytes", TransactionContext.getCurrentI18N()));
		else
			storageArea.setFileSize(fileLength + "K");
		storageArea.getContext().update(storageArea);

		form.getContext().unlock(form);

		form.getContext().commit();
		form.getContext().close();

		// A corrupted export keeps the error status set by the subclass and is not marked
		// finished.
		if (!progress.isCorrupted()) {
			progress.setStatus("数据导出完毕");
			progress.setFinished(true);
		}
	}
}
