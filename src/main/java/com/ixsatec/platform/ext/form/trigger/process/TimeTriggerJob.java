package com.ixsatec.platform.ext.form.trigger.process;

import com.ixsatec.platform.ext.form.pool.FormTracker;
import com.ixsatec.platform.ext.form.trigger.context.ExecutionContext;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 定时回写公式组的 Quartz 任务（任务名 "表单id#组id"）
 */
public class TimeTriggerJob implements Job {

	public static JobDetail getJobDetail(String formId, String groupId) {
		JobDetail jobDetail = new JobDetail(formId + "#" + groupId, null, TimeTriggerJob.class);
		jobDetail.getJobDataMap().put("formId", formId);
		jobDetail.getJobDataMap().put("group", groupId);
		return jobDetail;
	}

	public void execute(JobExecutionContext context) throws JobExecutionException {
		TriggerAction ta = null;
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
			ta = TriggerActionPoolFactory.borrowFormulaEval(formId);
			ExecutionContext ec = new ExecutionContext();
			ec.setTriggerType("time");
			ec.setGroupId(group);
			URIInstance inst = new URIInstance();
			inst.addParam("formId", formId);
			ec.setContextRecords(inst);
			TransactionContext.begin();
			ta.execute(ec);
			TransactionContext.commit();
		} catch (Exception ex) {
			TransactionContext.rollback();
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
		} finally {
			TransactionContext.close();
			TransactionContext.clearThreadLocal();
			TransactionContext.removeRunAsSystem();
			FormTracker.clear();
			if (ta != null && formId != null) {
				TriggerActionPoolFactory.returnFormulaEval(formId, ta);
			}
		}
	}
}
