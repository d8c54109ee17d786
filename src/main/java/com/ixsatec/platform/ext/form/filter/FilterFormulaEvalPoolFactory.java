/*
 * Keeps a keyed Apache Commons pool of FilterFormulaEval instances built by
 * FilterFormulaEvalFactory, with one sub-pool per form id so evaluators are reused. A caller
 * borrows with a form id and returns the instance under that same id. clear discards the idle
 * instances for one form.
 */
package com.ixsatec.platform.ext.form.filter;

import com.ixsatec.platform.runtime.conf.SystemConfig;

import org.apache.commons.pool2.impl.GenericKeyedObjectPool;

public class FilterFormulaEvalPoolFactory {
	private static final GenericKeyedObjectPool<String, FilterFormulaEval> factory = new GenericKeyedObjectPool<String, FilterFormulaEval>(
			new FilterFormulaEvalFactory());

	static {
		// A negative value means no cap on instances per key. At most maxIdle instances stay idle
		// per key (default 2), and the evictor runs every timeBetweenEvictionRunsMillis (default
		// 1800000 ms, 30 minutes). A non-numeric setting makes class initialization fail.
		factory.setMaxTotalPerKey(-1);
		String maxIdle = SystemConfig.getInstance().getProperty("maxIdle");
		factory.setMaxIdlePerKey((maxIdle == null || maxIdle.trim().length() == 0) ? 2
				: Integer.parseInt(maxIdle));

		String timeBetweenEvictionRunsMillis = SystemConfig.getInstance()
				.getProperty("timeBetweenEvictionRunsMillis");
		factory.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis == null
				|| timeBetweenEvictionRunsMillis.trim().length() == 0 ? 1800000
				: Long.parseLong(timeBetweenEvictionRunsMillis));
	}

	public static FilterFormulaEval borrowFormulaEval(String formId) {
		try {
			// A null id yields null without touching the pool; checked pool exceptions are
			// rethrown unchecked.
			if (formId == null)
				return null;
			return factory.borrowObject(formId);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

	}

	public static void returnFormulaEval(String formId, FilterFormulaEval ffe) {
		try {
			if (formId == null || ffe == null)
				return;
			factory.returnObject(formId, ffe);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static void clear(String formId){
		try{
			factory.clear(formId);
		}catch(Exception ex){
			throw new RuntimeException(ex);
		}
	}
}
