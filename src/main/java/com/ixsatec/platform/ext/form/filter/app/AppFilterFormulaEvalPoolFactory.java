/*
 * Keeps a keyed pool of AppFilterFormulaEval instances, one sub-pool per form id, set up once in
 * the static block from SystemConfig. Callers borrow an evaluator for a form id, must return it
 * under that same id, and can drop all idle instances for a form with clear.
 */
package com.ixsatec.platform.ext.form.filter.app;

import com.ixsatec.platform.runtime.conf.SystemConfig;

import org.apache.commons.pool2.impl.GenericKeyedObjectPool;

public class AppFilterFormulaEvalPoolFactory {
	private static final GenericKeyedObjectPool<String, AppFilterFormulaEval> factory;
	
	static {
		factory = new GenericKeyedObjectPool<String, AppFilterFormulaEval>(
				new AppFilterFormulaEvalFactory<String, AppFilterFormulaEval>());
		// A negative per-key total lifts the cap, so a borrow never waits for another caller to
		// return an instance.
		factory.setMaxTotalPerKey(-1);
		// maxIdle defaults to 2; a non-numeric value throws NumberFormatException while the class
		// initializes, so the class cannot be loaded.
		long maxIdlePerKey = 2;
		String maxIdleStr = SystemConfig.getInstance().getProperty(
				"maxIdle");
		if (maxIdleStr != null && maxIdleStr.trim().length() != 0) {
			maxIdlePerKey = Integer.parseInt(maxIdleStr);
		}
		factory.setMaxIdlePerKey((int) maxIdlePerKey);
		// Default eviction interval is 30 × 60 × 1000 = 1,800,000 ms, which is 30 minutes.
		long timeBetweenEvictionRunsMillis = 30L * 60L * 1000L;
		String timeBetweenEvictionRunsMillisStr = SystemConfig.getInstance()
				.getProperty("timeBetweenEvictionRunsMillis");
		if (timeBetweenEvictionRunsMillisStr != null
				&& timeBetweenEvictionRunsMillisStr.trim().length() != 0) {
			timeBetweenEvictionRunsMillis = Long
					.parseLong(timeBetweenEvictionRunsMillisStr);
		}
		factory.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
	}
	
	public static AppFilterFormulaEval borrowFormulaEval(String formId) {
		try {
			// A null form id yields null rather than a pooled instance, so callers must handle
			// null.
			if (formId == null) {
				return null;
			}
			AppFilterFormulaEval ffe = factory.borrowObject(formId);
			return ffe;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	
	public static void returnFormulaEval(String formId, AppFilterFormulaEval ffe) {
		try {
			if (formId == null || ffe == null) {
				return;
			}
			factory.returnObject(formId, ffe);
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
