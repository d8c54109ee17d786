/*
 * Quartz job that generates the reports of one group of a form. It sets up a system security
 * context, borrows the form's ReporterAction from the keyed pool and runs the group. It then tears
 * down the thread's transaction state and returns the instance.
 */
package com.ixsatec.platform.ext.form.report;

import com.ixsatec.platform.ext.form.pool.FormTracker;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ReporterJob implements Job {

	public static JobDetail getJobDetail(String formId,String group) {
		// Naming the job formId#group gives each report group of a form its own job; both parts
		// are also stored in the data map for execute.
		JobDetail jobDetail = new JobDetail(formId + "#" + group, null,ReporterJob.class);
		jobDetail.getJobDataMap().put("formId", formId);
		jobDetail.getJobDataMap().put("group", group);
		return jobDetail;
	}

	public void execute(JobExecutionContext context)
	throws JobExecutionException {
		ReporterAction ra = null;
		String formId = null;
		try {
			TransactionContext.setRunAsSystem(true);
			FormTracker.clear();
			SecurityContext sc = new SecurityContext();
			sc.setAuthorityId("system");
			sc.setUserId("system");
			sc.setUserName("系统");
			TransactionContext.setSecurityContext(sc);
			JobDataMap dataMap = context.getJobDetail().getJobDataMap();
			formId = dataMap.getString("formId");
			String group = dataMap.getString("group");
			// A null form id makes the borrow return null, so the next call throws and the catch
			// absorbs it. ReporterAction.execute releases the form's ExecutionState entry itself.
			ra = ReportActionPoolFactory.borrowFormulaEval(formId);
			ra.execute(group);	// 生成报表
		} catch (Exception ex) {
			// Exceptions are printed only in debug mode and never rethrown, so a failed run still
			// ends normally for Quartz.
			if (SystemConfig.getInstance().isDebug())
				ex.printStackTrace();
		} finally {
			// Cleanup order: the transaction is closed, thread locals are cleared, run-as-system
			// is removed and FormTracker is cleared, and only then is the borrowed instance
			// returned.
			TransactionContext.close();
			TransactionContext.clearThreadLocal();
			TransactionContext.removeRunAsSystem();
			FormTracker.clear();
			if (ra != null && formId != null) {
				ReportActionPoolFactory.returnFormulaEval(formId, ra);
			}
		}

	}

}
