package com.ixsatec.platform.ext.form.trigger;

import static com.ixsatec.platform.ext.form.trigger.FormTemplate.create;
import static com.ixsatec.platform.ext.form.trigger.FormTemplate.enc;
import static com.ixsatec.platform.ext.form.trigger.FormTemplate.form;
import static com.ixsatec.platform.ext.form.trigger.FormTemplate.number;
import static com.ixsatec.platform.ext.form.trigger.FormTemplate.unique;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;

import org.junit.Test;

/**
 * 回写公式的执行日志：按空间开始、停止记录，查询某个表单的日志
 */
public class TriggerLogTest {

	static final String S = RunningPlatform.DEFAULT_SPACE;

	@Test
	public void logsATriggerWhoseConditionDoesNotHoldWhileLoggingIsOn() throws Exception {
		Session admin = RunningPlatform.admin();
		String label = "大单" + unique();
		String f = FormTemplate.importForms(admin, S, form("tpl-big", label, "enableTrigger=\"true\"", number("qty", "数量") + number("bonus", "奖励"),
				"<triggers><trigger label=\"奖励\" on=\"create\" type=\"after\" enable=\"true\" action=\"update\">"
						+ "<condition enable=\"true\"><formula>数量&gt;100</formula></condition><target>"
						+ "<filter><item fieldName=\"id\" type=\"EQ\">序号</item></filter>"
						+ "<assignment fieldName=\"bonus\">1</assignment></target></trigger></triggers>")).get(label);
		String logs = "/magicflu/service/s/" + S + "/trigger/logs?formLabel=" + enc(label);
		assertTrue(admin.get(logs + "&op=enable").contains("<enabled>true</enabled>"));
		String r = create(admin, S, f, "<qty>5</qty>");
		String feed = admin.get(logs);
		assertTrue(feed, feed.contains("<totalCount>1</totalCount>") && feed.contains("<triggerLabel>奖励</triggerLabel>")
				&& feed.contains("上下文记录序号“" + r + "”未能执行回写，不满足执行条件") && feed.contains("<creatorNum>admin</creatorNum>"));
		create(admin, S, f, "<qty>500</qty>");
		assertTrue(admin.get(logs).contains("<totalCount>1</totalCount>"));
		assertTrue(admin.get(logs + "&op=disable").contains("<enabled>false</enabled>"));
		create(admin, S, f, "<qty>6</qty>");
		assertTrue(admin.get(logs).contains("<totalCount>1</totalCount>"));
	}
}
