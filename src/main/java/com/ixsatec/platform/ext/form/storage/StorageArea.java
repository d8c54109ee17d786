package com.ixsatec.platform.ext.form.storage;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

/**
 * 数据存储区：上传或导出的一个数据文件（CSV、ZIP、MFD），文件保存在form.export目录下
 */
public class StorageArea extends Item {

	private static final long serialVersionUID = 1L;

	private String desc = "请输入描述";

	private String file; // form.export目录下的文件名

	private String fileSize; // 如“123字节”、“12K”

	private String status = "0"; // 0：处理中 100：完成 101：失败

	private String importStatus = "100";

	private String lastLog; // 最近一次导入导出的任务ID

	private int totalLines = -1; // -1表示未知

	private int startLine = 0;

	private String spaceId;

	private int expOrImp = 0; // 0：导出 1：导入

	private boolean csv = false;

	private boolean zip = false;

	private boolean multiple = false;

	private String formId;

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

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

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getImportStatus() {
		return importStatus;
	}

	public void setImportStatus(String importStatus) {
		this.importStatus = importStatus;
	}

	public String getLastLog() {
		return lastLog;
	}

	public void setLastLog(String lastLog) {
		this.lastLog = lastLog;
	}

	public int getTotalLines() {
		return totalLines;
	}

	public void setTotalLines(int totalLines) {
		this.totalLines = totalLines;
	}

	public int getStartLine() {
		return startLine;
	}

	public void setStartLine(int startLine) {
		this.startLine = startLine;
	}

	public String getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(String spaceId) {
		this.spaceId = spaceId;
	}

	public int getExpOrImp() {
		return expOrImp;
	}

	public void setExpOrImp(int expOrImp) {
		this.expOrImp = expOrImp;
	}

	public boolean isCsv() {
		return csv;
	}

	public void setCsv(boolean csv) {
		this.csv = csv;
	}

	public boolean isZip() {
		return zip;
	}

	public void setZip(boolean zip) {
		this.zip = zip;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	/**
	 * 关联表单的ID（数据表字段col_formid）
	 */
	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	/**
	 * 数据文件所属的表单，没有时返回ID为null的表单
	 */
	public Form getForm() {
		if (formId == null || formId.trim().length() == 0) {
			return new Form();
		}
		Form form = Form.load(formId);
		return form == null ? new Form() : form;
	}

	public void setForm(Form form) {
		this.formId = form == null ? null : form.getId();
	}

	@Override
	public ItemContext getContext() {
		return ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Storage"), new Binding());
	}
}
