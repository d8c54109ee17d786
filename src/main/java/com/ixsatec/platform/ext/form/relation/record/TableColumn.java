package com.ixsatec.platform.ext.form.relation.record;

import com.ixsatec.platform.ext.form.Form;

/**
 * 字段对应的物理列（字段可能是引用字段、嵌入字段或多对多字段，此时列位于其他表单的表中）
 */
public class TableColumn {

	private String columnName;

	private String columnType;

	private String tableName;

	private Form owner;

	// manytoone | component | onetomany | manytomany
	private String relationType;

	private String targetFieldName;

	private String sourceFieldName;

	private String dependOn;

	private String foreignKeyName;

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnType() {
		return columnType;
	}

	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public Form getOwner() {
		return owner;
	}

	public void setOwner(Form owner) {
		this.owner = owner;
	}

	public String getRelationType() {
		return relationType;
	}

	public void setRelationType(String relationType) {
		this.relationType = relationType;
	}

	public String getTargetFieldName() {
		return targetFieldName;
	}

	public void setTargetFieldName(String targetFieldName) {
		this.targetFieldName = targetFieldName;
	}

	public String getSourceFieldName() {
		return sourceFieldName;
	}

	public void setSourceFieldName(String sourceFieldName) {
		this.sourceFieldName = sourceFieldName;
	}

	public String getDependOn() {
		return dependOn;
	}

	public void setDependOn(String dependOn) {
		this.dependOn = dependOn;
	}

	public String getForeignKeyName() {
		return foreignKeyName;
	}

	public void setForeignKeyName(String foreignKeyName) {
		this.foreignKeyName = foreignKeyName;
	}
}
