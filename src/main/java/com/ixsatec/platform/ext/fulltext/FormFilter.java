/*
 * Describes one form table a full-text search may cover, and whether its records are limited to
 * one creator. compareTo and equals match a Form or another FormFilter with the same table id, but
 * only while canViewRecord is true.
 */
package com.ixsatec.platform.ext.fulltext;

import com.ixsatec.platform.ext.form.Form;

/**
 * 用于过滤表单记录
 * 
 * 如果createdByMe为true时，表示只过滤当前用户创建的记录；
 * 当createdByMe为false时，表示过滤所有记录
 */
public class FormFilter implements Comparable {
	
	private String formTableId;
	private String creatorNum;
	private boolean canViewRecord = true;
	public boolean isCanViewRecord() {
		return canViewRecord;
	}

	public void setCanViewRecord(boolean canViewRecord) {
		this.canViewRecord = canViewRecord;
	}

	public String getFormTableId() {
		return formTableId;
	}


	public void setFormTableId(String formTableId) {
		this.formTableId = formTableId;
	}


	public String getCreatorNum() {
		return creatorNum;
	}


	public void setCreatorNum(String creatorNum) {
		this.creatorNum = creatorNum;
	}


	/**
	 * True whenever a creator number is set, whatever canViewRecord holds.
	 */
	public boolean createdByMe(){
		return creatorNum!= null;
	}
	
	/**
	 * formTableId must be set first. Returns only 0 or -1, never a positive value, so it acts as a
	 * match test, not an ordering.
	 */
	public int compareTo(Object obj) {
		if(obj instanceof Form){
			if(formTableId.equals(((Form)obj).getTableId()) && isCanViewRecord()){
				return 0;
			}
		}else if(obj instanceof FormFilter){
			if(formTableId.equals(((FormFilter)obj).getFormTableId()) && isCanViewRecord()){
				return 0;
			}
		}
		return -1;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof Form){
			return (formTableId.equals(((Form)obj).getTableId())) && isCanViewRecord();
		}else if(obj instanceof FormFilter){
			return (formTableId.equals(((FormFilter)obj).getFormTableId())) && isCanViewRecord();
		}else{
			return false;
		}
	}


}
