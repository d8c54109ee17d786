package com.ixsatec.platform.ext.form.report;

import static com.ixsatec.platform.ext.form.trigger.FormTemplate.create;
import static com.ixsatec.platform.ext.form.trigger.FormTemplate.form;
import static com.ixsatec.platform.ext.form.trigger.FormTemplate.number;
import static com.ixsatec.platform.ext.form.trigger.FormTemplate.text;
import static com.ixsatec.platform.ext.form.trigger.FormTemplate.unique;
import static com.ixsatec.platform.ext.form.trigger.FormTemplate.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.form.trigger.FormTemplate;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

/**
 * 报表公式的执行：手动执行一组报表公式，按组的定时设置执行
 */
public class ReportRunTest {

	static final String S = RunningPlatform.DEFAULT_SPACE;

	/**
	 * 设计器保存的定时设置：“分 时 日 月 周”以Tab分隔，Base64编码后再URL编码
	 */
	static String designerCron(String fields) throws Exception {
		return URLEncoder.encode(new String(Base64.encodeBase64(fields.getBytes("UTF-8")), "UTF-8"), "UTF-8");
	}

	/**
	 * 销售、汇总（报表公式组 r1：清空后按产品合计销售数量；合计前检查，完成后给管理员发消息）
	 */
	static Map<String, String> importSales(Session admin, String timeTrigger) throws Exception {
		String u = unique();
		String sales = form("tpl-sales", "销售" + u, "", text("product", "产品") + number("qty", "数量"), "");
		String summary = form("tpl-summary", "汇总" + u, "enableReport=\"true\"", text("product", "产品") + number("total", "合计"),
				"<reports><groups><group id=\"r1\" label=\"月报\">" + timeTrigger + "</group></groups>"
						+ "<report label=\"清空\" groupId=\"r1\" enable=\"true\" action=\"truncate\"><target/></report>"
						+ "<report label=\"合计\" groupId=\"r1\" enable=\"true\" action=\"create\">"
						+ "<mainCondition><formula>1&lt;2</formula></mainCondition>"
						+ "<source formId=\"tpl-sales\"><fields><field name=\"product\"/><field name=\"qty\" func=\"sum\"/></fields>"
						+ "<filter><item label=\"有数量\" fieldName=\"qty\" type=\"GT\">0</item></filter></source>"
						+ "<target><assignment fieldName=\"product\">源.产品</assignment><assignment fieldName=\"total\">源.数量</assignment></target>"
						+ "<mainMessage enable=\"true\"><receivers>\"admin\"</receivers><subject>\"汇总完成\"</subject><content>\"已汇总\"</content></mainMessage>"
						+ "</report></reports>");
		Map<String, String> ids = FormTemplate.importForms(admin, S, sales, summary);
		ids.put("sales", ids.get("销售" + u));
		ids.put("summary", ids.get("汇总" + u));
		return ids;
	}

	static String waitForSummary(Session admin, String summary, String expected, long millis) throws Exception {
		String feed = "";
		long until = System.currentTimeMillis() + millis;
		do {
			feed = admin.get("/magicflu/service/s/" + S + "/forms/" + summary + "/records/feed?start=0&limit=-1");
			if (feed.contains(expected))
				break;
			Thread.sleep(1000);
		} while (System.currentTimeMillis() < until);
		return feed;
	}

	/**
	 * 手动执行一组报表公式，等它执行完（执行中读取被清空的表可能与清空操作互相等待）
	 */
	static void exec(Session admin, String formId, String group) throws Exception {
		String exec = "/magicflu/service/s/" + S + "/report/" + formId + "/exec";
		admin.post(exec, group, "text/plain");
		assertEquals(200, admin.status);
		long until = System.currentTimeMillis() + 20000;
		while (!"idle".equals(admin.post(exec, "check", "text/plain")) && System.currentTimeMillis() < until)
			Thread.sleep(200);
		assertEquals("idle", admin.post(exec, "check", "text/plain"));
	}

	@Test
	public void runsTheReportsOfAGroupByHand() throws Exception {
		Session admin = RunningPlatform.admin();
		Map<String, String> ids = importSales(admin, "");
		String sales = ids.get("sales"), summary = ids.get("summary");
		create(admin, S, sales, "<product>笔</product><qty>3</qty>");
		create(admin, S, sales, "<product>笔</product><qty>4</qty>");
		create(admin, S, sales, "<product>纸</product><qty>-2</qty>");
		exec(admin, summary, "r1");
		String feed = waitForSummary(admin, summary, "<total value=\"7.", 0);
		assertTrue(feed, feed.contains("<totalCount>1</totalCount>") && feed.contains("<product value=\"笔\">"));
		exec(admin, summary, "r1");
		feed = waitForSummary(admin, summary, "<total value=\"7.", 0);
		assertTrue(feed, feed.contains("<totalCount>1</totalCount>"));
		assertTrue(admin.get("/magicflu/service/messages/feed?start=0&limit=50").contains("汇总完成"));
	}

	@Test
	public void runsGroupsOnTheirScheduleOnceTheFormIsImported() throws Exception {
		Session admin = RunningPlatform.admin();
		String end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 75000));
		Map<String, String> designer = importSales(admin, "<timeTrigger enable=\"true\" cronString=\"" + designerCron("*\t*\t*\t*\t*")
				+ "\" endTime=\"" + end + "\"/>");
		// 没有定时设置时每分钟执行一次
		Map<String, String> everyMinute = importSales(admin, "<timeTrigger enable=\"true\" cronString=\"\" endTime=\"" + end + "\"/>");
		Map<String, String> off = importSales(admin, "<timeTrigger enable=\"false\" cronString=\"" + designerCron("*\t*\t*\t*\t*") + "\"/>");
		create(admin, S, designer.get("sales"), "<product>墨</product><qty>5</qty>");
		create(admin, S, everyMinute.get("sales"), "<product>砚</product><qty>6</qty>");
		create(admin, S, off.get("sales"), "<product>纸</product><qty>7</qty>");
		String feed = waitForSummary(admin, designer.get("summary"), "<total value=\"5.", 65000);
		assertTrue(feed, feed.contains("<product value=\"墨\">"));
		feed = waitForSummary(admin, everyMinute.get("summary"), "<total value=\"6.", 5000);
		assertTrue(feed, feed.contains("<product value=\"砚\">"));
		assertTrue(waitForSummary(admin, off.get("summary"), "<total", 0).contains("<totalCount>0</totalCount>"));
	}

	@Test
	public void updatesEachTargetRecordThatMeetsTheConditionFromItsOwnSourceRows() throws Exception {
		Session admin = RunningPlatform.admin();
		String u = unique();
		String orders = form("tpl-orders", "订单" + u, "", text("product", "产品") + number("qty", "数量"), "");
		String totals = form("tpl-totals", "合计" + u, "enableReport=\"true\"", text("product", "产品") + number("total", "合计"),
				"<reports><groups><group id=\"r2\" label=\"更新\"/></groups>"
						+ "<report label=\"更新合计\" groupId=\"r2\" enable=\"true\" action=\"update\">"
						+ "<condition><formula>产品&lt;&gt;\"跳过\"</formula></condition>"
						+ "<source formId=\"tpl-orders\"><fields><field name=\"qty\" func=\"sum\"/></fields>"
						+ "<filter><item fieldName=\"product\" type=\"EQ\">产品</item></filter></source>"
						+ "<target><assignment fieldName=\"total\">源.数量</assignment></target></report></reports>");
		Map<String, String> ids = FormTemplate.importForms(admin, S, orders, totals);
		String o = ids.get("订单" + u), t = ids.get("合计" + u);
		create(admin, S, o, "<product>笔</product><qty>3</qty>");
		create(admin, S, o, "<product>笔</product><qty>4</qty>");
		create(admin, S, o, "<product>跳过</product><qty>4</qty>");
		String pen = create(admin, S, t, "<product>笔</product>");
		String paper = create(admin, S, t, "<product>纸</product>");
		String skipped = create(admin, S, t, "<product>跳过</product>");
		exec(admin, t, "r2");
		assertEquals("7", value(admin, S, t, pen, "total"));
		assertEquals("", value(admin, S, t, paper, "total"));
		assertEquals("", value(admin, S, t, skipped, "total"));
	}

	@Test
	public void aGroupThatCannotBeBuiltIsRefusedAndLeavesTheFormIdle() throws Exception {
		Session admin = RunningPlatform.admin();
		String u = unique();
		String broken = form("tpl-broken", "缺数据源" + u, "enableReport=\"true\"", text("product", "产品"),
				"<reports><groups><group id=\"r3\" label=\"坏\"/></groups>"
						+ "<report label=\"无数据源\" groupId=\"r3\" enable=\"true\" action=\"create\">"
						+ "<source formId=\"已删除的表单\"/><target><assignment fieldName=\"product\">源.产品</assignment></target></report></reports>");
		String exec = "/magicflu/service/s/" + S + "/report/" + FormTemplate.importForms(admin, S, broken).get("缺数据源" + u) + "/exec";
		admin.post(exec, "r3", "text/plain");
		assertEquals(500, admin.status);
		assertEquals("idle", admin.post(exec, "check", "text/plain"));
	}
}
