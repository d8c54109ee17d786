/*
 * Keeps one process-wide keyed pool of Form objects, keyed by form id, built by FormFactory and
 * configured once from SystemConfig when the class loads. Callers borrow a form for an id, hand it
 * back with returnForm, and clear drops the idle instances held for one id.
 */
package com.ixsatec.platform.ext.form.pool;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import org.apache.commons.pool2.impl.GenericKeyedObjectPool;

public class FormPoolFactory {
	private static final GenericKeyedObjectPool<String,Form> factory;
	static{
		factory=new GenericKeyedObjectPool(new FormFactory());
		// A negative per-key total tells commons-pool not to cap how many forms one id may have
		// out at once.
		factory.setMaxTotalPerKey(-1);
		String maxIdle=SystemConfig.getInstance().getProperty("maxIdle");
		factory.setMaxIdlePerKey(maxIdle==null||maxIdle.trim().length()==0 ? 2:Integer.parseInt(maxIdle));
		maxIdle=SystemConfig.getInstance().getProperty("timeBetweenEvictionRunsMillis");
		// A missing or blank value falls back to 1000*60*30 ms, so the evictor runs every 30
		// minutes.
		factory.setTimeBetweenEvictionRunsMillis((maxIdle==null||maxIdle.trim().length()==0) ? 1000*60*30:Long.parseLong(maxIdle));
	}
	public static Form borrowForm(String key){
		try{
			if(key==null) return null;
			// Pool errors, such as FormFactory failing to build a form, reach the caller wrapped
			// in an unchecked RuntimeException.
			return (Form)factory.borrowObject(key);
		}catch(Exception ex){
			throw new RuntimeException(ex);
		}
	}
	public static void returnForm(String key,Form form){
		try{
			if(key==null ||form==null) return;
			factory.returnObject(key, form);
		}catch(Exception ex){
		}
	}
	public static void clear(String key){
		try{
			factory.clear(key);
		}catch(Exception ex){
		}
	}
}
