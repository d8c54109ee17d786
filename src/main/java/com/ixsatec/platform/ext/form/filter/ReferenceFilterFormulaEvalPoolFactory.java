/*
 * Pools FilterFormulaEval instances the same way as FilterFormulaEvalPoolFactory, but builds them
 * with ReferenceFilterFormulaEvalFactory and keys each sub-pool by a string naming a form and
 * field. clear derives those keys from a form's reference and embedded field names and drops each
 * matching sub-pool.
 */
package com.ixsatec.platform.ext.form.filter;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.util.List;

import org.apache.commons.pool2.impl.GenericKeyedObjectPool;

public class ReferenceFilterFormulaEvalPoolFactory {

	private static final GenericKeyedObjectPool<String, FilterFormulaEval> factory = new GenericKeyedObjectPool<String, FilterFormulaEval>(
			new ReferenceFilterFormulaEvalFactory());

	static {
		// Same settings as the form pool: no per-key cap, maxIdle default 2, and eviction every
		// 1800000 ms unless configured.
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

	public static FilterFormulaEval borrowFormulaEval(String key) {
		try {
			// A null key yields null without touching the pool; clear only reaches keys shaped
			// formId#fieldName.
			if (key == null)
				return null;
			return factory.borrowObject(key);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static void returnFormulaEval(String key, FilterFormulaEval ffe) {
		try {
			if (key == null || ffe == null)
				return;
			factory.returnObject(key, ffe);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static void clear(Form form) {
		try {
			// For a form with id f1 and reference field owner, the key f1#owner is cleared.
			// Embedded fields use the same pattern, so both kinds share one key space.
			List<String> fieldNames = form.getReferenceFieldNames();
			for (String fieldName : fieldNames) {
				factory.clear(form.getId() + "#" + fieldName);
			}
			fieldNames = form.getEmbedFieldNames();
			for (String fieldName : fieldNames) {
				factory.clear(form.getId() + "#" + fieldName);
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

}
