package com.ixsatec.platform.ext.form.trigger.process;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.report.MFReportSheduler;
import com.ixsatec.platform.ext.form.report.MFScheduler;
import com.ixsatec.platform.ext.form.report.QuartzTriggerUtil;
import com.ixsatec.platform.ext.form.trigger.context.XmlNodes;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.net.URLDecoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Node;

/**
 * 把表单的定时回写公式组和报表公式组排入 MFScheduler 的 Quartz 调度（任务名 "表单id#组id"）。
 * 平台启动、调度器启动之后调用 scheduleAll；表单定义改变后调用 reschedule（见 TriggerDefinitionListener）。
 * 定时设置：/entry/content/form/triggers/groups//group[@id]/timeTrigger 的 cronString（"分 时 日 月 周"，
 * 以空格或 Tab 分隔，可以按表单设计器的方式 Base64 编码后再 URL 编码；或 Quartz 的六、七段式）、startTime、endTime（yyyy-MM-dd HH:mm:ss），enable="false" 时不执行。
 */
public class TimeTriggerScheduler {

	private static final ConcurrentMap<String, Set<String>> JOBS = new ConcurrentHashMap<String, Set<String>>();

	/**
	 * 排入全部表单的定时公式
	 */
	public static void scheduleAll() {
		List<String> ids = new ArrayList<String>();
		try {
			PreparedStatement ps = TransactionContext.getConnection().prepareStatement("SELECT id FROM form");
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				ids.add(rs.getString(1));
			}
			rs.close();
			ps.close();
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
		} finally {
			TransactionContext.close();
		}
		for (String id : ids) {
			try {
				schedule(id);
			} catch (Exception ex) {
				if (SystemConfig.getInstance().isDebug()) {
					ex.printStackTrace();
				}
			}
		}
	}

	public static void reschedule(String formId) {
		clear(formId);
		schedule(formId);
	}

	/**
	 * 排入一个表单的报表公式组（MFReportSheduler）和定时回写公式组
	 */
	public static void schedule(String formId) {
		Form form = Form.load(formId);
		if (form == null || form.getId() == null) {
			return;
		}
		Set<String> names = new HashSet<String>();
		if (form.isEnableReport()) {
			MFReportSheduler.schedule(formId);
			for (Node g : FilterGroupChecker.nodes(form, "/entry/content/form/reports/groups/group")) {
				names.add(formId + "#" + XmlNodes.attr(g, "id"));
			}
		}
		if (form.isEnableTrigger()) {
			TriggerAction ta = TriggerActionPoolFactory.borrowFormulaEval(formId);
			try {
				Map<String, TriggerAction.Cron> crons = ta.getTriggerCrons();
				if (crons != null) {
					for (Map.Entry<String, TriggerAction.Cron> e : crons.entrySet()) {
						String groupId = e.getKey();
						TriggerAction.Cron cron = e.getValue();
						Node tt = form.selectSingleNode("/entry/content/form/triggers/groups//group[@id=\"" + groupId + "\"]/timeTrigger");
						if (cron.getCronString() == null || cron.getCronString().trim().length() == 0 || !XmlNodes.isTrue(tt, "enable", true)) {
							continue;
						}
						String name = formId + "#" + groupId;
						MFScheduler.getInstance().removeJob(name);
						try {
							MFScheduler.getInstance().addJob(TimeTriggerJob.getJobDetail(formId, groupId),
									QuartzTriggerUtil.build(cron.getStartTime(), cron.getEndTime(), cronExpression(cron.getCronString()), name));
						} catch (Exception ex) {
							// 已过结束时间或定时设置有误的组不排入，不影响其他组
							if (SystemConfig.getInstance().isDebug()) {
								ex.printStackTrace();
							}
							continue;
						}
						names.add(name);
					}
				}
			} finally {
				TriggerActionPoolFactory.returnFormulaEval(formId, ta);
			}
		}
		JOBS.put(formId, names);
	}

	/**
	 * 从调度中去掉表单的定时公式
	 */
	public static void clear(String formId) {
		Set<String> names = JOBS.remove(formId);
		if (names != null) {
			for (String name : names) {
				MFScheduler.getInstance().removeJob(name);
			}
		}
		MFReportSheduler.clear(formId);
	}

	/**
	 * Quartz 的 cron 表达式（秒 分 时 日 月 周，以 Tab 分隔）
	 */
	public static String cronExpression(String stored) {
		String text = stored.trim();
		if (text.indexOf('*') < 0 && text.indexOf('?') < 0 && !text.matches(".*\\s.*")) {
			try {
				text = new String(Base64.decodeBase64(URLDecoder.decode(text, "UTF-8").getBytes("UTF-8")), "UTF-8").trim();
			} catch (Exception ex) {
			}
		}
		String[] parts = text.split("\\s+");
		StringBuffer sb = new StringBuffer();
		if (parts.length == 5) {
			sb.append("0");
		}
		for (String p : parts) {
			if (sb.length() > 0) {
				sb.append("\t");
			}
			sb.append(p);
		}
		// 设计器的五段式加上秒后按报表的规则处理日与周，已是 Quartz 格式的原样使用
		return parts.length == 5 ? MFScheduler.preprocess(sb.toString()) : sb.toString();
	}
}
