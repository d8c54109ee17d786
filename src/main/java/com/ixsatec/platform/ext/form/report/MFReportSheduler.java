/*
 * Registers Quartz jobs for a form's report groups and removes them again. schedule borrows the
 * form's pooled ReporterAction, turns each time-triggered group's stored cron into a Quartz
 * expression, and adds a job whose trigger is named formId#groupId. clear deletes the job named
 * formId and every formId#group job. Both return the borrowed action in finally, and any exception
 * ends the work unreported.
 */
package com.ixsatec.platform.ext.form.report;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.codec.binary.Base64;

public class MFReportSheduler {

	public static void schedule(String formId) {
		ReporterAction ra = null;
		try {
			ra = ReportActionPoolFactory.borrowFormulaEval(formId);
			
			for(String groupId : ra.getGroups()){
				String expr = ra.getCronString(groupId);
				if(expr == null || expr.trim().equals("")){
					// A blank cron gets the every-minute default, encoded like a stored one so the
					// decode below handles both the same way.
					expr = URLEncoder.encode(new String(Base64.encodeBase64("* * * * *".getBytes())),"UTF-8");
				}
				if(ra.isEnableTimeTrigger(groupId)){
					// stored cron is URL-encoded Base64 without the seconds field
					expr = "0\t" + new String(Base64.decodeBase64(URLDecoder.decode(expr,"UTF-8").getBytes())).trim();
					expr = MFScheduler.preprocess(expr);
					
					MFScheduler.getInstance().addJob(ReporterJob.getJobDetail(formId, groupId),
							QuartzTriggerUtil.build(ra.getStartTime(groupId), ra.getEndTime(groupId), expr, formId + "#" + groupId));
					
				}
			}

		} catch (Exception e) {

		} finally {
			if (ra != null && formId != null)
				ReportActionPoolFactory.returnFormulaEval(formId, ra);
		}

	}

	public static void clear(String formId) {
		ReporterAction ra = null;
		try {
			ra = ReportActionPoolFactory.borrowFormulaEval(formId);
			MFScheduler.getInstance().removeJob(formId);
			for(String group : ra.getGroups()){
				MFScheduler.getInstance().removeJob(formId + "#" + group);
			}

		} catch (Exception e) {

		} finally {
			if (ra != null && formId != null)
				ReportActionPoolFactory.returnFormulaEval(formId, ra);
		}
	}

}
