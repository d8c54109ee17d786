package com.ixsatec.platform.ext.backup;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import java.util.Date;

/**
 * 系统备份文件（备份区中的一个.mfb文件），保存在单独的Derby数据库backup的表backupfile中，
 * 还原主数据库时不受影响。
 */
public class BackupFile extends Item {

	private static final long serialVersionUID = 1L;

	private String version;
	private String desc;
	private Date backupTimestamp;
	private String file;
	private String fileSize;
	private String copyToPath = "";
	private Integer downloaded = 0;
	private String backupStatus;
	private String restoreStatus;
	private String lastLog;
	private Integer isauto = 0; //1：自动备份
	private Integer keep = 0; //1：保留，不被自动清理

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public Date getBackupTimestamp() {
		return backupTimestamp;
	}

	public void setBackupTimestamp(Date backupTimestamp) {
		this.backupTimestamp = backupTimestamp;
	}

	/**
	 * 备份区（backup.path）中的文件名
	 */
	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * 一键备份时文件的完整路径，普通备份为空串
	 */
	public String getCopyToPath() {
		return copyToPath == null ? "" : copyToPath;
	}

	public void setCopyToPath(String copyToPath) {
		this.copyToPath = copyToPath;
	}

	public Integer getDownloaded() {
		return downloaded;
	}

	public void setDownloaded(Integer downloaded) {
		this.downloaded = downloaded;
	}

	public String getBackupStatus() {
		return backupStatus;
	}

	public void setBackupStatus(String backupStatus) {
		this.backupStatus = backupStatus;
	}

	public String getRestoreStatus() {
		return restoreStatus;
	}

	public void setRestoreStatus(String restoreStatus) {
		this.restoreStatus = restoreStatus;
	}

	/**
	 * 最近一次备份或还原任务的ID（日志ID）
	 */
	public String getLastLog() {
		return lastLog;
	}

	public void setLastLog(String lastLog) {
		this.lastLog = lastLog;
	}

	public Integer getIsauto() {
		return isauto;
	}

	public void setIsauto(Integer isauto) {
		this.isauto = isauto;
	}

	public Integer getKeep() {
		return keep;
	}

	public void setKeep(Integer keep) {
		this.keep = keep;
	}

	@Override
	public ItemContext getContext() {
		return ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("BackupFile"), new Binding());
	}
}
