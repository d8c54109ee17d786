package com.ixsatec.platform.ext.form.trigger;

import static com.ixsatec.platform.ext.form.trigger.FormTemplate.create;
import static com.ixsatec.platform.ext.form.trigger.FormTemplate.delete;
import static com.ixsatec.platform.ext.form.trigger.FormTemplate.form;
import static com.ixsatec.platform.ext.form.trigger.FormTemplate.number;
import static com.ixsatec.platform.ext.form.trigger.FormTemplate.text;
import static com.ixsatec.platform.ext.form.trigger.FormTemplate.unique;
import static com.ixsatec.platform.ext.form.trigger.FormTemplate.update;
import static com.ixsatec.platform.ext.form.trigger.FormTemplate.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 回写公式的执行：记录新建、修改、删除时，手动执行一组，定时执行一组；赋值、前置处理、执行条件、消息、调用其他公式组
 */
public class TriggerRunTest {

	static final String S = RunningPlatform.DEFAULT_SPACE;

	static String stock, order, summary, stockLabel;

	/**
	 * 库存、订单（新建时加库存，修改时按差额调整，删除时减库存，新建前检查数量、填写备注，加库存后给管理员发消息并重算汇总）、
	 * 汇总（报表公式组 r1：清空后按产品合计订单数量）
	 */
	static Map<String, String> importStockAndOrders(Session admin, String space) throws Exception {
		String u = unique();
		String stockForm = form("tpl-stock", "库存" + u, "enableTrigger=\"true\"",
				text("product", "产品") + number("quantity", "库存") + number("views", "浏览次数") + text("checked", "盘点"),
				"<triggers><groups><hand><group id=\"h1\" label=\"补货\"><contextRecords type=\"byhand\"/></group></hand></groups>"
						+ "<trigger label=\"补货\" on=\"hand\" groupId=\"h1\" enable=\"true\" action=\"update\"><target>"
						+ "<filter><item fieldName=\"id\" type=\"EQ\">序号</item></filter>"
						+ "<assignment fieldName=\"quantity\">目标.库存+100</assignment></target></trigger>"
						+ "<trigger label=\"浏览计数\" on=\"view\" type=\"after\" enable=\"true\" action=\"update\"><target>"
						+ "<filter><item fieldName=\"id\" type=\"EQ\">序号</item></filter>"
						+ "<assignment fieldName=\"views\">目标.浏览次数+1</assignment></target></trigger>"
						+ "<trigger label=\"查看检查\" on=\"view\" type=\"before\" enable=\"true\">"
						+ "<condition enable=\"true\" stop=\"true\"><formula>库存&gt;=0</formula><message>\"库存为负\"</message></condition>"
						+ "</trigger></triggers>");
		String byProduct = "<filter><item fieldName=\"product\" type=\"EQ\">产品</item></filter>";
		String orderForm = form("tpl-order", "订单" + u, "enableTrigger=\"true\"",
				text("product", "产品") + number("qty", "数量") + text("note", "备注") + text("no", "单号"),
				"<triggers>"
						+ "<trigger label=\"检查\" on=\"create\" type=\"before\" enable=\"true\">"
						+ "<condition enable=\"true\" stop=\"true\"><formula>数量&gt;0</formula><message>\"数量必须大于0\"</message></condition></trigger>"
						+ "<trigger label=\"填备注\" on=\"create\" type=\"before\" enable=\"true\">"
						+ "<context><assignment fieldName=\"note\">\"自动:\"&amp;产品</assignment></context></trigger>"
						+ "<trigger label=\"加库存\" on=\"create\" type=\"after\" enable=\"true\" action=\"update\">"
						+ "<target formId=\"tpl-stock\">" + byProduct + "<assignment fieldName=\"quantity\">目标.库存+数量</assignment></target>"
						+ "<steps><step name=\"leave\"><invoke formId=\"tpl-summary\" groupId=\"r1\"/></step></steps>"
						+ "<message enable=\"true\"><receivers>\"admin\"</receivers><subject>\"入库\"&amp;产品</subject>"
						+ "<content>产品&amp;\"入库\"&amp;数量</content></message></trigger>"
						+ "<trigger label=\"改库存\" on=\"update\" type=\"after\" enable=\"true\" action=\"update\">"
						+ "<target formId=\"tpl-stock\">" + byProduct + "<assignment fieldName=\"quantity\">目标.库存+数量-原.数量</assignment></target></trigger>"
						+ "<trigger label=\"减库存\" on=\"delete\" type=\"after\" enable=\"true\" action=\"update\">"
						+ "<target formId=\"tpl-stock\">" + byProduct + "<assignment fieldName=\"quantity\">目标.库存-数量</assignment></target></trigger>"
						+ "</triggers>");
		String summaryForm = form("tpl-summary", "汇总" + u, "enableReport=\"true\"", text("product", "产品") + number("total", "合计"),
				"<reports><groups><group id=\"r1\" label=\"合计\"/></groups>"
						+ "<report label=\"清空\" groupId=\"r1\" enable=\"true\" action=\"truncate\"><target/></report>"
						+ "<report label=\"合计\" groupId=\"r1\" enable=\"true\" action=\"create\">"
						+ "<source formId=\"tpl-order\"><fields><field name=\"product\"/><field name=\"qty\" func=\"sum\"/></fields></source>"
						+ "<target><assignment fieldName=\"product\">源.产品</assignment><assignment fieldName=\"total\">源.数量</assignment></target>"
						+ "</report></reports>");
		Map<String, String> ids = FormTemplate.importForms(admin, space, stockForm, orderForm, summaryForm);
		ids.put("stock", ids.get("库存" + u));
		ids.put("order", ids.get("订单" + u));
		ids.put("summary", ids.get("汇总" + u));
		return ids;
	}

	@BeforeClass
	public static void importForms() throws Exception {
		Map<String, String> ids = importStockAndOrders(RunningPlatform.admin(), S);
		stock = ids.get("stock");
		order = ids.get("order");
		summary = ids.get("summary");
	}

	@Test
	public void savingDeletingAnOrderChangesTheStockOfItsProduct() throws Exception {
		Session admin = RunningPlatform.admin();
		String s = create(admin, S, stock, "<product>笔</product><quantity>10</quantity>");
		String o = create(admin, S, order, "<product>笔</product><qty>3</qty>");
		assertEquals(201, admin.status);
		assertEquals("13", value(admin, S, stock, s, "quantity"));
		assertEquals("自动:笔", value(admin, S, order, o, "note"));
		update(admin, S, order, o, "<product>笔</product><qty>5</qty>");
		assertEquals("15", value(admin, S, stock, s, "quantity"));
		delete(admin, S, order, o);
		assertEquals("10", value(admin, S, stock, s, "quantity"));
	}

	@Test
	public void aConditionThatDoesNotHoldRefusesTheSaveWithItsMessage() throws Exception {
		Session admin = RunningPlatform.admin();
		String s = create(admin, S, stock, "<product>尺</product><quantity>10</quantity>");
		String answer = create(admin, S, order, "<product>尺</product><qty>0</qty>");
		assertTrue(answer, answer.contains("数量必须大于0"));
		assertEquals("10", value(admin, S, stock, s, "quantity"));
	}

	@Test
	public void aStopConditionWithoutMessageRefusesTooAndUnlimitedNumberFieldsAreWritten() throws Exception {
		Session admin = RunningPlatform.admin();
		String u = unique();
		String counts = form("tpl-count", "计数" + u, "enableTrigger=\"true\"",
				text("product", "产品") + "<field name=\"hits\" label=\"次数\" type=\"number\"/>",
				"<triggers><trigger label=\"检查\" on=\"create\" type=\"before\" enable=\"true\">"
						+ "<condition enable=\"true\" stop=\"true\"><formula>产品&lt;&gt;\"x\"</formula></condition></trigger>"
						+ "<trigger label=\"计数\" on=\"create\" type=\"after\" enable=\"true\" action=\"update\"><target>"
						+ "<filter><item fieldName=\"id\" type=\"EQ\">序号</item></filter>"
						+ "<assignment fieldName=\"hits\">1</assignment></target></trigger></triggers>");
		String formId = FormTemplate.importForms(admin, S, counts).get("计数" + u);
		String answer = create(admin, S, formId, "<product>x</product>");
		assertTrue(answer, admin.status != 201 && answer.contains("校验失败"));
		String r = create(admin, S, formId, "<product>a</product>");
		assertEquals(201, admin.status);
		assertEquals("1", value(admin, S, formId, r, "hits"));
	}

	@Test
	public void anOrderSendsAMessageAndInvokesTheSummaryReports() throws Exception {
		Session admin = RunningPlatform.admin();
		create(admin, S, order, "<product>纸</product><qty>4</qty>");
		create(admin, S, order, "<product>纸</product><qty>2</qty>");
		String feed = admin.get("/magicflu/service/messages/feed?start=0&limit=50");
		assertTrue(feed, feed.contains("入库纸") && feed.contains("纸入库2"));
		String sums = admin.get("/magicflu/service/s/" + S + "/forms/" + summary + "/records/feed?start=0&limit=-1");
		assertTrue(sums, sums.matches("(?s).*<product[^>]*>纸</product><total value=\"6\\.0+\">.*"));
	}

	@Test
	public void runsAGroupByHandOnTheChosenRecords() throws Exception {
		Session admin = RunningPlatform.admin();
		String a = create(admin, S, stock, "<product>墨</product><quantity>1</quantity>");
		String b = create(admin, S, stock, "<product>砚</product><quantity>2</quantity>");
		String answer = admin.post("/magicflu/service/s/" + S + "/trigger/hand/run/" + stock + "/h1?bq=id(eq):" + a, "", "text/plain");
		assertEquals(answer, 200, admin.status);
		assertEquals("101", value(admin, S, stock, a, "quantity"));
		assertEquals("2", value(admin, S, stock, b, "quantity"));
	}

	@Test
	public void runsATimedGroupOnItsScheduleAndNotOneWhoseEndHasPassed() throws Exception {
		Session admin = RunningPlatform.admin();
		String end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 20000));
		String u = unique();
		String timed = form("tpl-timed", "盘点" + u, "enableTrigger=\"true\"", text("product", "产品") + text("checked", "盘点"),
				"<triggers><groups><time><group id=\"t0\" label=\"已结束\"><timeTrigger enable=\"true\" cronString=\"* * * * * ?\""
						+ " endTime=\"2000-01-01 00:00:00\"/></group>"
						+ "<group id=\"t1\" label=\"每秒\"><timeTrigger enable=\"true\" cronString=\"* * * * * ?\" endTime=\""
						+ end + "\"/><contextRecords><recordSet type=\"all\"/></contextRecords></group></time></groups>"
						+ "<trigger label=\"过期\" on=\"time\" groupId=\"t0\" enable=\"true\" action=\"update\"><target>"
						+ "<filter><item fieldName=\"id\" type=\"EQ\">序号</item></filter>"
						+ "<assignment fieldName=\"checked\">\"过期\"</assignment></target></trigger>"
						+ "<trigger label=\"盘点\" on=\"time\" groupId=\"t1\" enable=\"true\" action=\"update\"><target>"
						+ "<filter><item fieldName=\"id\" type=\"EQ\">序号</item></filter>"
						+ "<assignment fieldName=\"checked\">\"已盘点\"</assignment></target></trigger></triggers>");
		String formId = FormTemplate.importForms(admin, S, timed).get("盘点" + u);
		String r = create(admin, S, formId, "<product>笔</product>");
		long until = System.currentTimeMillis() + 15000;
		while (!"已盘点".equals(value(admin, S, formId, r, "checked")) && System.currentTimeMillis() < until)
			Thread.sleep(300);
		assertEquals("已盘点", value(admin, S, formId, r, "checked"));
	}

	@Test
	public void anUpdateTriggerThatUpdatesItsOwnRecordStopsAtTheLoopLimit() throws Exception {
		Session admin = RunningPlatform.admin();
		String u = unique();
		String self = form("tpl-self", "自改" + u, "enableTrigger=\"true\"", text("product", "产品") + number("edits", "修改次数"),
				"<triggers><trigger label=\"计数\" on=\"update\" type=\"after\" enable=\"true\" action=\"update\"><target>"
						+ "<filter><item fieldName=\"id\" type=\"EQ\">序号</item></filter>"
						+ "<assignment fieldName=\"edits\">目标.修改次数+1</assignment></target></trigger></triggers>");
		String formId = FormTemplate.importForms(admin, S, self).get("自改" + u);
		String r = create(admin, S, formId, "<product>a</product>");
		update(admin, S, formId, r, "<product>b</product>");
		assertEquals(200, admin.status);
		// 同一次保存中一条记录最多被回写修改 MaxInfiniteLoop（10）次，第一次是保存本身
		assertEquals("9", value(admin, S, formId, r, "edits"));
		update(admin, S, formId, r, "<product>c</product>");
		assertEquals("18", value(admin, S, formId, r, "edits"));
	}

	@Test
	public void createsAndDeletesRecordsOfATargetFormWithValuesFromASource() throws Exception {
		Session admin = RunningPlatform.admin();
		String u = unique();
		String prices = form("tpl-price", "价目" + u, "", text("product", "产品") + number("price", "单价"), "");
		String ledger = form("tpl-ledger", "流水" + u, "", text("product", "产品") + number("amount", "金额"), "");
		String orders = form("tpl-order", "订单" + u, "enableTrigger=\"true\"", text("product", "产品") + number("qty", "数量"),
				"<triggers><trigger label=\"记账\" on=\"create\" type=\"after\" enable=\"true\" action=\"create\">"
						+ "<source formId=\"tpl-price\"><filter><item fieldName=\"product\" type=\"EQ\">产品</item></filter></source>"
						+ "<target formId=\"tpl-ledger\"><assignment fieldName=\"product\">产品</assignment>"
						+ "<assignment fieldName=\"amount\">数量*源.单价</assignment></target></trigger>"
						+ "<trigger label=\"冲账\" on=\"delete\" type=\"after\" enable=\"true\" action=\"delete\">"
						+ "<target formId=\"tpl-ledger\"><filter><item fieldName=\"product\" type=\"EQ\">产品</item></filter></target></trigger>"
						+ "</triggers>");
		Map<String, String> ids = FormTemplate.importForms(admin, S, prices, ledger, orders);
		String l = ids.get("流水" + u), o = ids.get("订单" + u);
		create(admin, S, ids.get("价目" + u), "<product>笔</product><price>2.5</price>");
		String pen = create(admin, S, o, "<product>笔</product><qty>4</qty>");
		create(admin, S, o, "<product>纸</product><qty>4</qty>");
		String feed = admin.get("/magicflu/service/s/" + S + "/forms/" + l + "/records/feed?start=0&limit=-1");
		assertTrue(feed, feed.contains("<totalCount>2</totalCount>") && feed.contains("<product value=\"笔\">笔</product><amount value=\"10.")
				&& feed.contains("<product value=\"纸\">纸</product><amount value=\"0.") && feed.contains("<creatorname>系统</creatorname>"));
		delete(admin, S, o, pen);
		feed = admin.get("/magicflu/service/s/" + S + "/forms/" + l + "/records/feed?start=0&limit=-1");
		assertTrue(feed, feed.contains("<totalCount>1</totalCount>") && feed.contains("纸"));
	}
}
