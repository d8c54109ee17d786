/*
 * Quartz job, one per form id, that runs as the system user, borrows the pooled ReporterAction for
 * the form and returns it to the pool; no report group is run here.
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

public class ReporterActionJob implements Job {

    /**
     * The job name is the form id in the default group, so there is one such job per form; the
     * form id travels in the job data map.
     */
    public static JobDetail getJobDetail(String formId) {
	JobDetail jobDetail = new JobDetail(formId, null,ReporterActionJob.class);
	jobDetail.getJobDataMap().put("formId", formId);
	return jobDetail;
    }

    public void execute(JobExecutionContext context)
	    throws JobExecutionException {
	ReporterAction ra = null;
	String formId = null;
	try {
	    // Runs as system with a synthetic system security context. FormTracker is cleared before
	    // and after so no tracker state from earlier work on the same thread carries over.
	    TransactionContext.setRunAsSystem(true);
	    FormTracker.clear();
	    SecurityContext sc = new SecurityContext();
	    sc.setAuthorityId("system");
	    sc.setUserId("system");
	    sc.setUserName("系统");
	    TransactionContext.setSecurityContext(sc);
	    JobDataMap dataMap = context.getJobDetail().getJobDataMap();
	    formId = dataMap.getString("formId");
	    ra = ReportActionPoolFactory.borrowFormulaEval(formId);
	} catch (Exception ex) {
	    // Failures are printed only in debug mode and otherwise swallowed, so Quartz never sees
	    // the job fail.
	    if (SystemConfig.getInstance().isDebug())
		ex.printStackTrace();
	} finally {
	    TransactionContext.close();
	    TransactionContext.clearThreadLocal();
	    TransactionContext.removeRunAsSystem();
	    FormTracker.clear();
	    // The instance goes back only if borrowing succeeded, and only after the thread's
	    // transaction state has been torn down.
	    if (ra != null && formId != null) {
		ReportActionPoolFactory.returnFormulaEval(formId, ra);
	    }
	}

    }

}
