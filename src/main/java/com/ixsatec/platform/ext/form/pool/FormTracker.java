/*
 * Tracks, per thread, the forms that thread holds, keyed by form id, plus a second per-thread map
 * of SelectObject filters keyed by form id. clear() hands every tracked form back to
 * FormPoolFactory and discards both maps for the thread, while clear(id) hands back and forgets a
 * single form.
 */
package com.ixsatec.platform.ext.form.pool;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.trigger.context.SelectObject;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.util.HashMap;
import java.util.Map;

public class FormTracker {
	/**
	 * Each thread gets its own HashMap on first access, so forms tracked by one thread are not
	 * seen by another.
	 */
	private static ThreadLocal<Map<String,Form>> map=new ThreadLocal<Map<String,Form>>(){
		protected Map<String,Form> initialValue(){
			return new HashMap<String,Form>();
		}
	};
	private static ThreadLocal<Map<String,SelectObject>> filterSelectObjects=new ThreadLocal<Map<String,SelectObject>>(){
		protected Map<String,SelectObject> initialValue(){
			return new HashMap<String,SelectObject>();
		}
	};
	public static Form getForm(String id){
		return map.get().get(id);
	}
	public static void setForm(Form form){
		// A second form with the same id replaces the first in the map, and the first is not
		// handed back to the pool.
		map.get().put(form.getId(), form);
	}
	public static void clear(){
		try{
			if(SystemConfig.getInstance().isDebug()){
			}
			Map<String,Form> forms=map.get();
			for(String id:forms.keySet()){
				FormPoolFactory.returnForm(id, forms.get(id));
			}
			map.get().clear();
			// Removing the ThreadLocal after emptying it means a reused thread starts with a fresh
			// empty map on its next access.
			map.remove();
			removeFilterSelectObject();
		}catch(Exception ex){
		}
	}
	public static void clear(String id){
		try{
			// returnForm ignores a null form, so clearing an id this thread never tracked only
			// removes a missing key.
			FormPoolFactory.returnForm(id, map.get().get(id));
		}catch(Exception ex){
		}
		try{
			map.get().remove(id);
		}catch(Exception ex){
		}
	}
	public static void setFilterSelectObject(String formId,SelectObject so){
		try{
			filterSelectObjects.get().put(formId,so);	
		}catch(Exception ex){
		}
	}
	public static SelectObject getFilterSelectObject(String formId){
		try{
			return (SelectObject)filterSelectObjects.get().get(formId);
		}catch(Exception ex){
			return null;
		}
	}
	private static void removeFilterSelectObject(){
		try{
			filterSelectObjects.get().clear();	
			filterSelectObjects.remove();
		}catch(Exception ex){
		}
	}
}
