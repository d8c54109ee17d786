/*
 * Holds a static keyed pool of FormulaEval objects, keyed by form id and configured once from
 * SystemConfig. A caller borrows an evaluator for a form, uses it, and returns it under the same
 * id. clear discards that form's idle evaluators.
 */
package com.ixsatec.platform.ext.form.formula;

import com.ixsatec.platform.runtime.conf.SystemConfig;

import org.apache.commons.pool2.impl.GenericKeyedObjectPool;

public class FormulaEvalPoolFactory {
	private static final GenericKeyedObjectPool<String, FormulaEval> factory;
	
	static {
		factory = new GenericKeyedObjectPool<String, FormulaEval>(
				new FormulaEvalFactory<String, FormulaEval>());
		// With -1 there is no per-key limit, so borrowObject never blocks.
		factory.setMaxTotalPerKey(-1);
		// Defaults to 2 idle evaluators per form unless maxIdle is set; a bad number fails class
		// initialization.
		long maxIdlePerKey = 2;
		String maxIdleStr = SystemConfig.getInstance().getProperty(
				"maxIdle");
		if (maxIdleStr != null && maxIdleStr.trim().length() != 0) {
			maxIdlePerKey = Integer.parseInt(maxIdleStr);
		}
		factory.setMaxIdlePerKey((int) maxIdlePerKey);
		// Eviction runs every 1,800,000 ms (30 minutes) unless timeBetweenEvictionRunsMillis is
		// configured.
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
	
	public static FormulaEval borrowFormulaEval(String formId) {
		try {
			// A null form id returns null without touching the pool.
			if (formId == null) {
				return null;
			}
			FormulaEval fe = factory.borrowObject(formId);
			return fe;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	
	public static void returnFormulaEval(String formId, FormulaEval fe) {
		try {
			// A null id or evaluator is silently ignored.
			if (formId == null || fe == null) {
				return;
			}
			factory.returnObject(formId, fe);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	
	/**
	 * Idle instances for this form are destroyed, so the next borrow creates a new evaluator.
	 */
	public static void clear(String formId) {
		try {
			factory.clear(formId);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
