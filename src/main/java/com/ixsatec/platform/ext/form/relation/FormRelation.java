/*
 * Plain data holder that links two forms within a space by main form id, related form id, relation
 * type string and field name. Each value is exposed through a getter and setter with no checks.
 */
package com.ixsatec.platform.ext.form.relation;

public class FormRelation {
	private String spaceId;
	private String mainFormId;
	private String relateFormId;
	private String relationType;
	private String fieldName;
	public String getSpaceId() {
		return spaceId;
	}
	public void setSpaceId(String spaceId) {
		this.spaceId = spaceId;
	}
	public String getMainFormId() {
		return mainFormId;
	}
	public void setMainFormId(String mainFormId) {
		this.mainFormId = mainFormId;
	}
	public String getRelateFormId() {
		return relateFormId;
	}
	public void setRelateFormId(String relateFormId) {
		this.relateFormId = relateFormId;
	}
	public String getRelationType() {
		return relationType;
	}
	public void setRelationType(String relationType) {
		this.relationType = relationType;
	}
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
}
