/*
 * Composite key for one form record's field, made of table id, field name and record id and
 * compared in that KeyField order, so one table's field covers a contiguous key range. The String
 * constructor parses both ids with Integer.parseInt and throws NumberFormatException on
 * non-numeric input; JE uses the no-argument constructor.
 */
package com.ixsatec.platform.ext.form.crawl.db;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

@Persistent
public class RecordIdentity {
	@KeyField(1)
	private int formTableId;
	@KeyField(2)
	private String fieldName;// 表单中站点链接字段名
	@KeyField(3)
	private int recordId;// 表单记录id

	public int getFormTableId() {
		return formTableId;
	}

	public void setFormTableId(int formTableId) {
		this.formTableId = formTableId;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public int getRecordId() {
		return recordId;
	}

	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}

	public RecordIdentity(String formTableId, String fieldName, String recordId) {
		this.recordId = Integer.parseInt(recordId);
		this.fieldName = fieldName;
		this.formTableId = Integer.parseInt(formTableId);
	}

	public RecordIdentity() {
	}
}
