package com.ixsatec.platform.ext.fulltext;

/**
 * Holds the three string keys of an indexed record: the space id hash code, the form table id and
 * the record id. They are set and read through plain bean accessors, with no validation.
 */
public class RecordIdentity {
	private String spaceIdHashCode;
	private String formTableId;
	private String id;
	public String getSpaceIdHashCode() {
		return spaceIdHashCode;
	}
	public void setSpaceIdHashCode(String spaceIdHashCode) {
		this.spaceIdHashCode = spaceIdHashCode;
	}
	public String getFormTableId() {
		return formTableId;
	}
	public void setFormTableId(String formTableId) {
		this.formTableId = formTableId;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
}
