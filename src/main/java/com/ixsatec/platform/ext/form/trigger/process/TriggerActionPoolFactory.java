/*
 * Pools TriggerAction instances per form id, created by TriggerActionFactory and configured from
 * SystemConfig when the class loads. Callers borrow for a form and return under the same id for
 * reuse; clear drops that form's idle instances.
 */
package com.ixsatec.platform.ext.form.trigger.process;

import com.ixsatec.platform.runtime.conf.SystemConfig;

import org.apache.commons.pool2.impl.GenericKeyedObjectPool;

public class TriggerActionPoolFactory {
	private static final GenericKeyedObjectPool<String,TriggerAction> factory  = new GenericKeyedObjectPool<String,TriggerAction>(new TriggerActionFactory<String,TriggerAction>());
	static{
		// A negative limit means no cap on instances per form id.
		factory.setMaxTotalPerKey(-1);
		String maxIdle = SystemConfig.getInstance().getProperty("maxIdle");
		// A blank or missing maxIdle gives 2; a non-numeric value makes class initialisation fail.
		factory.setMaxIdlePerKey((maxIdle == null || maxIdle.trim().length()==0)?2:Integer.parseInt(maxIdle));
		String timeBetweenEvictionRunsMillis = SystemConfig.getInstance().getProperty("timeBetweenEvictionRunsMillis");
		// The default of 1800000 ms is 30 minutes between evictor runs.
		factory.setTimeBetweenEvictionRunsMillis((timeBetweenEvictionRunsMillis==null || timeBetweenEvictionRunsMillis.trim().length()==0)?1800000L:Long.parseLong(timeBetweenEvictionRunsMillis));
		
		
	}	
	public static TriggerAction borrowFormulaEval(String formId){
		try {
			if(formId == null){
				return null;
			}
			// Checked pool exceptions are rethrown unchecked.
			return factory.borrowObject(formId);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	public static void returnFormulaEval(String formId,TriggerAction ta){
		try {
			if(formId==null || ta==null){
				return ;
			}
			factory.returnObject(formId,ta);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	public static void clear(String formId){
		try {
			factory.clear(formId);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
    
}
