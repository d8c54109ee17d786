/*
 * Builds a Quartz cron trigger for the named job with a random UUID name, optional start and end
 * times and the given cron expression; missed firings are skipped rather than replayed.
 */
package com.ixsatec.platform.ext.form.report;

import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

import org.quartz.CronTrigger;
import org.quartz.Trigger;

public class QuartzTriggerUtil {

	public static Trigger build(String startTime,String endTime,String expr,String jobName) {
		try {	
			Date start = null;
			try{
				// Expects yyyy-mm-dd hh:mm:ss with no fraction. Any other text, including null
				// (which becomes null.000000000), fails to parse and leaves the bound null.
				start = Timestamp.valueOf(startTime + ".000000000");
			}catch(Exception ex){}

			Date end = null;
			try{
				end = Timestamp.valueOf(endTime + ".000000000");
			}catch(Exception ex){}

			CronTrigger trigger = new CronTrigger(UUID.randomUUID().toString(),
					null,jobName, 
					null, 
					start, end,
					expr);
			trigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
			return trigger;
		} catch (Exception e) { 
			throw new RuntimeException(e);
		}
	}
}
