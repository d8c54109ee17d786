/*
 * Holds records in a process-wide concurrent map keyed by id. put replaces any record under the
 * same id, and get and delete return null when the id is absent.
 */
package com.ixsatec.platform.ext.form.filter;

import com.ixsatec.platform.ext.form.Record;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class TempRecord {
	public static final ConcurrentMap<String,Record> map = new ConcurrentHashMap<String,Record>();
	
	public static void put(String id,Record record){
		map.put(id, record);
	}
	
	public static Record get(String id){
		return map.get(id);
	}
	
	public static Record delete(String id){
		return map.remove(id);
	}
}
