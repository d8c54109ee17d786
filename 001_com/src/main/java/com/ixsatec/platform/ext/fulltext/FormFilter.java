/*
 * Describes one form a searcher may reach: its table id, whether its records may be viewed, and an
 * optional creator number that limits results to that creator's records. Both equals and compareTo
 * match another FormFilter or a Form by table id.
 */
package com.ixsatec.platform.ext.fulltext;

import com.ixsatec.platform.ext.form.Form;

public class FormFilter implements Comparable {
	
	private String formTableId;
	
	private String creatorNum;
	
	private boolean canViewRecord=true;
	
	public boolean isCanViewRecord() {
		return canViewRecord;
	}

	public void setCanViewRecord(boolean canViewRecord) {
		this.canViewRecord = canViewRecord;
	}

	public String getFormTableId() {
		return formTableId;
	}

	public void setFormTableId(String formId) {
		this.formTableId = formId;
	}

	public String getCreatorNum() {
		return creatorNum;
	}

	public void setCreatorNum(String creator) {
		this.creatorNum = creator;
	}

	public boolean createdByMe(){
		// FormFilterBuilder sets the creator number only for forms reached through creator-based
		// access.
		if(creatorNum!=null)return true;
		return false;
	}
	
	/**
	 * FormFilter和Form比较就比formTableId
	 */
	public int compareTo(Object obj) {
		// Returns 0 only when the table ids match and records are viewable. Every other case,
		// including objects of other types, gives -1 and never 1.
		if(obj instanceof Form){
			if(formTableId.equals(((Form)obj).getTableId())&&isCanViewRecord()){
				return 0;
			}
		}else if(obj instanceof FormFilter){
			if(formTableId.equals(((FormFilter)obj).getFormTableId())&&isCanViewRecord()){
				return 0;
			}
		}
		return -1;
	}
	
	/**
	 * A filter whose records are not viewable equals nothing, not even a filter with the same
	 * table id.
	 */
	public boolean equals(Object obj) {
		if(obj instanceof Form){
			if(formTableId.equals(((Form)obj).getTableId())&&isCanViewRecord()){
				return true;
			}
			return false;
		}else if(obj instanceof FormFilter){
			if(formTableId.equals(((FormFilter)obj).getFormTableId())&&isCanViewRecord()){
				return true;
			}
			return false;
		}
		return false;
	}
	
}
