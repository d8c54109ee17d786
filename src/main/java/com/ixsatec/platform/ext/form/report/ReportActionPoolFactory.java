/*
 * Holds one shared commons-pool keyed pool of ReporterAction instances keyed by form id,
 * configured once from system properties. Callers borrow an instance for a form and must return it
 * under the same key; clear drops the form's idle instances.
 */
package com.ixsatec.platform.ext.form.report;

import com.ixsatec.platform.runtime.conf.SystemConfig;

import org.apache.commons.pool2.impl.GenericKeyedObjectPool;

public class ReportActionPoolFactory {

	private static final GenericKeyedObjectPool<String, ReporterAction> factory = new GenericKeyedObjectPool<String, ReporterAction>(new ReportActionFactory<String>());

	static{
		// A negative value removes the per-key cap. Idle instances kept per key default to 2, and
		// eviction runs every 1800000 ms (30 minutes), unless maxIdle or
		// timeBetweenEvictionRunsMillis are set.
		factory.setMaxTotalPerKey(-1);
		String maxIdle = SystemConfig.getInstance().getProperty("maxIdle");
		// A non-numeric setting makes the parse throw during class initialization.
		factory.setMaxIdlePerKey((maxIdle == null || maxIdle.trim().length() == 0) ? 2 : Integer.parseInt(maxIdle));

		String timeBetweenEvictionRunsMillis = SystemConfig.getInstance().getProperty("timeBetweenEvictionRunsMillis");
		factory.setTimeBetweenEvictionRunsMillis((timeBetweenEvictionRunsMillis == null || timeBetweenEvictionRunsMillis.trim().length() == 0) ? 1000 * 60 * 30 : Long.parseLong(timeBetweenEvictionRunsMillis));

	}

	public static ReporterAction borrowFormulaEval(String formId) {
		try {
			// A null form id yields null without reaching the pool.
			if(formId == null) return null;
			return factory.borrowObject(formId);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void returnFormulaEval(String formId, ReporterAction ra) {
		try {
			if(formId == null || ra == null) return;
			factory.returnObject(formId, ra);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void clear(String formId){
		try {
			if(formId == null) return;
			factory.clear(formId);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
