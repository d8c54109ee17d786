/*
 * Keeps one shared handle on the crawl store's primary index of FormContent records, keyed by form
 * id. Callers obtain it through getInst and then read, write or delete records; saveToMsSqlServer
 * also copies a record to the relational database for the two supported database types.
 */
package com.ixsatec.platform.ext.form.content;

import com.ixsatec.platform.database.ConnectionFactory;
import com.ixsatec.platform.ext.form.crawl.db.CrawlDBOperations;
import com.sleepycat.persist.PrimaryIndex;

public class FormContentOperator {
	/**
	 * Shared instance; rebuilt by getInst whenever it is null or its index failed to open.
	 */
	private static FormContentOperator operator;
	private PrimaryIndex<String, FormContent> pindex;
	
	/**
	 * Index lookup failures are only printed, leaving pindex null so the next getInst call tries
	 * again.
	 */
	private FormContentOperator() {
		try {
			pindex = CrawlDBOperations.getOperations().getStore().
			getPrimaryIndex(String.class, FormContent.class);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static synchronized FormContentOperator getInst() {
		if(operator == null || operator.pindex == null) {
			operator = new FormContentOperator();
		}
		
		return operator;
	}
	
	/**
	 * Clears both the shared reference and this object's index, so any caller still holding this
	 * instance will fail on its next call.
	 */
	public synchronized void reset() {
		operator = null;
		pindex = null;
	}
	
	/**
	 * Never returns null: a missing id yields a fresh FormContent carrying that id, which is not
	 * stored until save is called.
	 */
	public FormContent get(String id) {
		try {
			FormContent fc = pindex.get(id);
			if(fc == null) {
				fc = new FormContent();
				fc.setFormId(id);
			}
			
			return fc;
		} catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public void save(FormContent cv) {
		try {
			pindex.put(cv);
		} catch(Exception ex) {	
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Unlike get and save, failures here are printed and not rethrown.
	 */
	public void delete(String id) {
		try {
			pindex.delete(id);
		} catch(Exception ex) {	
			ex.printStackTrace();
		}
	}
	
	public void saveToMsSqlServer(FormContent cv) {
		// Database type strings are compared exactly, so only "MsSql" and "Oracle" trigger the
		// copy; any other type does nothing.
		if(ConnectionFactory.getDatabaseType().equals("MsSql") ||
				ConnectionFactory.getDatabaseType().equals("Oracle")) {
			SaveToMsSqlServer.save(cv);
		}
	}
}
