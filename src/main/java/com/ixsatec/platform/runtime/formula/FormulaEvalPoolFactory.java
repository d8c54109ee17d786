/*
 * Keeps one process-wide keyed pool of FormulaEval instances, tuned once in a static block from
 * SystemConfig, and offers static borrow, return and clear calls by key; each borrowed instance
 * should be handed back under the key it was borrowed with.
 */
package com.ixsatec.platform.runtime.formula;

import com.ixsatec.platform.runtime.conf.SystemConfig;

import org.apache.commons.pool2.impl.GenericKeyedObjectPool;

public class FormulaEvalPoolFactory
{
	private static final GenericKeyedObjectPool<String, FormulaEval> factory = new GenericKeyedObjectPool(
			new FormulaEvalFactory<>());

	static
	{
		// A negative per-key total means no cap on how many instances one key can create; only
		// idle ones are trimmed.
		factory.setMaxTotalPerKey(-1);
		String maxIdle = SystemConfig.getInstance().getProperty("maxIdle");
		// A missing or blank maxIdle keeps 2 idle instances per key; a non-numeric value throws
		// while the class initializes.
		factory.setMaxIdlePerKey((maxIdle == null || maxIdle.trim().length() == 0) ? 2 : Integer.parseInt(maxIdle));
		String timeBetweenEvictionRunsMillis = SystemConfig.getInstance().getProperty("timeBetweenEvictionRunsMillis");
		// The default eviction interval is 30 * 60 * 1000 = 1,800,000 ms, half an hour.
		factory.setTimeBetweenEvictionRunsMillis((timeBetweenEvictionRunsMillis == null || timeBetweenEvictionRunsMillis
				.trim().length() == 0) ? 30 * 60 * 1000 : Long.parseLong(timeBetweenEvictionRunsMillis));
	}

	public static FormulaEval borrowFormulaEval(String objectId)
	{
		try
		{
			if (objectId == null)
				return null;
			return (FormulaEval) factory.borrowObject(objectId);
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public static void returnFormulaEval(String objectId, FormulaEval fe)
	{
		try
		{
			if (objectId == null || fe == null)
				return;
			factory.returnObject(objectId, fe);
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public static void clear(String objectId)
	{
		try
		{
			factory.clear(objectId);
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}
}
