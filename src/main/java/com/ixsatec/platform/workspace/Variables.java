/*
 * Stores named values in a hash map keyed by id; all() hands back the live map, not a copy.
 */
package com.ixsatec.platform.workspace;

import java.util.HashMap;
import java.util.Map;

public class Variables {
	private Map<String,Object> map=new HashMap<String,Object>();
	public void set(String id,Object value){
		map.put(id,value);
	}
	public Object get(String id){
		return map.get(id);
	}
	public Map<String,Object> all(){
		return map;
	}
}
