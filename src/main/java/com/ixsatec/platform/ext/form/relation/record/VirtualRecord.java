/*
 * Groups one main Record with string-keyed referenced records (one per key) and string-keyed
 * embedded records (a list per key). The getters hand out the live maps, so callers add entries to
 * them directly.
 */
package com.ixsatec.platform.ext.form.relation.record;

import com.ixsatec.platform.ext.form.Record;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 虚拟记录，由主表单记录和所有子表单记录组成.
 *  
 * 
 */
public class VirtualRecord {

	private Record mainRecord;

	private Map<String, Record> referencedRecords = new HashMap<String, Record>();

	private Map<String, List<Record>> embeddedRecords = new HashMap<String, List<Record>>();

	public Record getMainRecord() {
		return mainRecord;
	}

	public void setMainRecord(Record mainRecord) {
		this.mainRecord = mainRecord;
	}

	public Map<String, Record> getReferencedRecords() {
		return referencedRecords;
	}

	/**
	 * Replaces the whole map, so entries in the old map are no longer reachable here.
	 */
	public void setReferencedRecords(Map<String, Record> referencedRecords) {
		this.referencedRecords = referencedRecords;
	}

	/**
	 * There is no setter, so this returned map is the only way to add embedded records.
	 */
	public Map<String, List<Record>> getEmbeddedRecords() {
		return embeddedRecords;
	}

}
