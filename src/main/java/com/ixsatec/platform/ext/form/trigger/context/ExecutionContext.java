package com.ixsatec.platform.ext.form.trigger.context;

import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.report.ReportFormulaEval;
import com.ixsatec.platform.model.base.uri.URIInstance;

import java.util.Map;

/**
 * 一次回写公式或报表公式执行的上下文
 */
public class ExecutionContext {

	/**
	 * create|update|delete|view|time|hand
	 */
	private String triggerType;

	private Record currentRecord;

	private Record previousRecord;

	private ExecutionFormulaEval eval;

	private ReportFormulaEval reval;

	private String triggerLabel;

	private Map<String, Object> sourceRecord;

	private String groupId;

	/**
	 * 手动和定时回写公式的上下文记录查询
	 */
	private URIInstance contextRecords;

	/**
	 * 记录保存之前执行（前置处理）
	 */
	private boolean beforePersist = false;

	/**
	 * 导入数据时执行
	 */
	private boolean importe = false;

	public String getTriggerType() {
		return triggerType;
	}

	public void setTriggerType(String triggerType) {
		this.triggerType = triggerType;
	}

	public Record getCurrentRecord() {
		return currentRecord;
	}

	public void setCurrentRecord(Record currentRecord) {
		this.currentRecord = currentRecord;
	}

	public Record getPreviousRecord() {
		return previousRecord;
	}

	public void setPreviousRecord(Record previousRecord) {
		this.previousRecord = previousRecord;
	}

	public ExecutionFormulaEval getEval() {
		return eval;
	}

	public void setEval(ExecutionFormulaEval eval) {
		this.eval = eval;
	}

	public ReportFormulaEval getReval() {
		return reval;
	}

	public void setReval(ReportFormulaEval reval) {
		this.reval = reval;
	}

	public String getTriggerLabel() {
		return triggerLabel;
	}

	public void setTriggerLabel(String triggerLabel) {
		this.triggerLabel = triggerLabel;
	}

	public Map<String, Object> getSourceRecord() {
		return sourceRecord;
	}

	public void setSourceRecord(Map<String, Object> sourceRecord) {
		this.sourceRecord = sourceRecord;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public URIInstance getContextRecords() {
		return contextRecords;
	}

	public void setContextRecords(URIInstance contextRecords) {
		this.contextRecords = contextRecords;
	}

	public boolean isBeforePersist() {
		return beforePersist;
	}

	public void setBeforePersist(boolean beforePersist) {
		this.beforePersist = beforePersist;
	}

	public boolean isImporte() {
		return importe;
	}

	public void setImporte(boolean importe) {
		this.importe = importe;
	}
}
