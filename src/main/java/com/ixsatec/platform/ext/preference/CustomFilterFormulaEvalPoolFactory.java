/*
 * Keeps reusable filter formula evaluators in a keyed pool with one sub-pool per form id, shared
 * by all threads. A caller borrows an evaluator for a form and must return it under the same form
 * id after use. clear discards a form's idle evaluators.
 */
package com.ixsatec.platform.ext.preference;

import com.ixsatec.platform.runtime.conf.SystemConfig;

import org.apache.commons.pool2.impl.GenericKeyedObjectPool;

/**
 * 
 * 自定义过滤公式计算实例池
 * 
 * 此处使用线程共享池，从而避免为每个请求生成公式计算实例
 * 每个表格一个池，从而使得不同表格的池可以独立，
 * 同一表格的池共享
 * 
 *
 */
public class CustomFilterFormulaEvalPoolFactory {
	
	private static final GenericKeyedObjectPool<String, CustomFilterFormulaEval> factory = 
		new GenericKeyedObjectPool<String, CustomFilterFormulaEval>(new CustomFilterFormulaEvalFactory());

	static {
		// In commons-pool2 a negative limit means no cap per form, so borrowing does not block on
		// exhaustion.
		factory.setMaxTotalPerKey(-1);
		// maxIdle and timeBetweenEvictionRunsMillis come from system config and, when unset or
		// blank, default to 2 idle evaluators per form and an eviction run every 1800000 ms, that
		// is 30 minutes. A non-numeric value makes parsing throw while the class initialises.
		String maxIdle = SystemConfig.getInstance().getProperty("maxIdle");
		if(maxIdle != null && maxIdle.trim().length() != 0)
			factory.setMaxIdlePerKey(Integer.parseInt(maxIdle));
		else
			factory.setMaxIdlePerKey(2);
		String timeBetweenEvictionRunsMillis = SystemConfig.getInstance().getProperty("timeBetweenEvictionRunsMillis");
		if(timeBetweenEvictionRunsMillis != null && timeBetweenEvictionRunsMillis.trim().length() != 0)
			factory.setTimeBetweenEvictionRunsMillis(Long.parseLong(timeBetweenEvictionRunsMillis));
		else
			factory.setTimeBetweenEvictionRunsMillis(1800000L);
	}
	
	public static CustomFilterFormulaEval borrowFormulaEval(String formId) {
		try {
			// A null form id gives null instead of an evaluator, and no pool call is made.
			if(formId == null)
				return null;
			return factory.borrowObject(formId);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static void returnFormulaEval(String formId, CustomFilterFormulaEval ffe) {
		try {
			if(formId == null || ffe == null)
				return;
			factory.returnObject(formId, ffe);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 清除该表格原有的计算实例
	 */
	public static void clear(String formId) {
		try {
			// Commons-pool2 clears only idle instances for the key; evaluators on loan are not
			// affected by this call.
			factory.clear(formId);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

}
