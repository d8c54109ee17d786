/*
 * Counts down outstanding crawl tasks and, when the last one finishes, stores savePath into field
 * fieldName of record recordId in form formId within one transaction. counter must be set to the
 * number of expected finish calls before crawling starts; finish is synchronized because
 * background tasks call it.
 */
package com.ixsatec.platform.ext.form.crawl;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.runtime.TransactionContext;

public class CrawlOverListener {

	private int counter = 0;
	
	private String recordId;
	
	private String formId;
	
	private String savePath;
	
	private String fieldName;
	
	

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public int getCounter() {
		return counter;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	
	public synchronized void finish() {
		// Fires once counter drops to zero or below: with counter 3 the third call updates. A
		// counter left at 0 fires on the first call, and calls after that repeat the update.
		if(--counter < 1) {
			Form form = new Form();
			form.setId(formId);
			// The form is loaded so the Record is built with its definition.
			form = (Form)form.getContext().load(form);
			
			Record record = new Record(form);
			record.setId(recordId);
			
			//do some update to mark crawling is finished
			System.out.println("***Crawl Finished***");
			try {
				record.getContext().beginTransaction();
				// The record is reloaded inside the transaction so only fieldName changes over its
				// current data.
				record = (Record)record.getContext().load(record);
				record.getData().set(fieldName, savePath);
				record.getContext().update(record);
				record.getContext().commit();
				TransactionContext.execute();
			}catch(Exception ex) {
				// On failure the transaction is rolled back; the context is closed either way.
				record.getContext().rollback();
				ex.printStackTrace();
			} finally {
				record.getContext().close();
			}
		}
	}
	
	
}
