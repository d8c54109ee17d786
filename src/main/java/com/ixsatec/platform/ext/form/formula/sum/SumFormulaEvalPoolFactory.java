/*
 * Keeps a keyed pool of SumFormulaEval instances per form id, created through
 * SumFormulaEvalFactory. Callers borrow an evaluator for a form and return it under the same id,
 * and clear discards a form's idle instances. Limits are read once from SystemConfig when the
 * class loads.
 */
package com.ixsatec.platform.ext.form.formula.sum;

import com.ixsatec.platform.runtime.conf.SystemConfig;

import org.apache.commons.pool2.impl.GenericKeyedObjectPool;

public class SumFormulaEvalPoolFactory {

	private static final GenericKeyedObjectPool<String, SumFormulaEval> factory;
	static {
		factory = new GenericKeyedObjectPool<String, SumFormulaEval>(new SumFormulaEvalFactory<String, SumFormulaEval>());
		// A negative value leaves the number of instances per key uncapped in commons-pool2.
		factory.setMaxTotalPerKey(-1);
		String maxIdle = SystemConfig.getInstance().getProperty("maxIdle");
		// Defaults to 2 idle instances per form when the property is unset or blank. A non-numeric
		// value fails class initialization.
		factory.setMaxIdlePerKey((maxIdle == null || maxIdle.trim().length() == 0) ? 2 : Integer.parseInt(maxIdle));
		String timeBetweenEvictionRunsMillis = SystemConfig.getInstance().getProperty("timeBetweenEvictionRunsMillis");
		// The default interval is 120*15*1000 = 1,800,000 ms, which is 30 minutes between eviction
		// runs.
		factory.setTimeBetweenEvictionRunsMillis((timeBetweenEvictionRunsMillis == null || timeBetweenEvictionRunsMillis.trim().length() == 0) ? (120*15*1000L) : Long.parseLong(timeBetweenEvictionRunsMillis));
	}

	public static SumFormulaEval borrowFormulaEval(String formId) {
		try {
			// A null id returns null, not an evaluator.
			if(formId == null)
				return null;
			return (SumFormulaEval) factory.borrowObject(formId);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public static void returnFormulaEval(String formId, SumFormulaEval fe) {
		try {
			if(formId == null || fe == null)
				return;
			// Return under the same id used to borrow; pool exceptions are rethrown unchecked.
			factory.returnObject(formId, fe);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}	
    
	public static void clear(String formId) {
		try {
			factory.clear(formId);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
