/*
 * Composite key class for Berkeley DB Java Edition's Direct Persistence Layer, made up of form
 * table id, field name and record id.
 */
package com.ixsatec.platform.ext.form.formula;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

@Persistent
public class EvalErrorIdentity {
	/**
	 * KeyField numbers fix the sort order: keys sort by formTableId, then fieldName, then
	 * recordId.
	 */
	@KeyField(1)
	private int formTableId;
	@KeyField(2)
	private String fieldName;
	@KeyField(3)
	private int recordId;
	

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
	
	/**
	 * Arguments come in the order table, record, field, unlike the key order. A null Integer
	 * throws NullPointerException when it is unboxed.
	 */
	public EvalErrorIdentity(Integer formTableId, Integer recordId, String fieldName) {
		this.recordId = recordId.intValue();
		this.fieldName = fieldName;
		this.formTableId = formTableId.intValue();
	}
	
	/**
	 * Non-numeric ids throw NumberFormatException.
	 */
	public EvalErrorIdentity(String formTableId, String recordId, String fieldName) {
		this.recordId = Integer.parseInt(recordId);
		this.fieldName = fieldName;
		this.formTableId = Integer.parseInt(formTableId);
	}
	
	/**
	 * The persistence layer needs this no-argument constructor to rebuild keys.
	 */
	public EvalErrorIdentity() {}
}
