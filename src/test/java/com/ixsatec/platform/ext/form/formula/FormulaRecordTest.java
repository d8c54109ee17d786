package com.ixsatec.platform.ext.form.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.form.Forms;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 公式字段：保存记录时计算（数字、文本函数、人民币大写），编辑时预先计算（不保存），查询结果的统计。
 */
public class FormulaRecordTest {

	private static final String SPACE = RunningPlatform.DEFAULT_SPACE;

	private static Session admin;
	private static String form;

	@BeforeClass
	public static void createForm() throws Exception {
		admin = RunningPlatform.admin();
		form = Forms.createForm(admin, SPACE, Forms.unique("fx"), "price:number", Forms.field("qty", "number", "inshow", "true"), "name",
				Forms.field("amount", "number", "enableFormula", "true", "formula", "price*qty"),
				Forms.field("shout", "text", "enableFormula", "true", "formula", "UPPER(name)&\"!\""),
				Forms.field("cny", "text", "enableFormula", "true", "formula", "MFCNUM(amount)"));
	}

	@Test
	public void computesFormulaFieldsWhenARecordIsSaved() throws Exception {
		String base = "/magicflu/service/s/" + SPACE + "/forms/" + form + "/records/";
		String id = Forms.addRecord(admin, SPACE, form, "price", "12.5", "qty", "2", "name", "pen");
		String xml = admin.get(base + id);
		assertTrue(xml, xml.contains("<amount>25.0") && xml.contains("<shout>PEN!</shout>")
				&& xml.contains("<cny>贰拾伍元整</cny>"));
		admin.put(base + id, "<entry><id>" + id + "</id><formId>" + form
				+ "</formId><content type=\"xml\"><record><qty>3</qty></record></content></entry>");
		xml = admin.get(base + id);
		assertTrue(xml, xml.contains("<amount>37.5") && xml.contains("<cny>叁拾柒元伍角</cny>"));
	}

	@Test
	public void precomputesFormulasOfARecordBeingEdited() throws Exception {
		String check = admin.post("/magicflu/service/s/" + SPACE + "/formula/" + form + "/records/check",
				Forms.recordXml(form, "price", "2", "qty", "4", "name", "ink"), "text/xml; charset=UTF-8");
		assertEquals(200, admin.status);
		assertTrue(check, check.contains("<amount>8.00</amount>") && check.contains("<shout>INK!</shout>")
				&& check.contains("<cny>捌元整</cny>"));
		// 修改中的记录：不在页面上显示的字段（price）取数据库中的值
		String id = Forms.addRecord(admin, SPACE, form, "price", "3", "qty", "1", "name", "cup");
		check = admin.post("/magicflu/service/s/" + SPACE + "/formula/" + form + "/records/" + id + "/check",
				Forms.recordXml(form, "price", "100", "qty", "5", "name", "cup"), "text/xml; charset=UTF-8");
		assertTrue(check, check.contains("<amount>15.00</amount>") && check.contains("<cny>壹拾伍元整</cny>"));
	}

	@Test
	public void totalsTheNumberFieldsOfAQuery() throws Exception {
		String f = Forms.createForm(admin, SPACE, Forms.unique("st"), "kind", "price:number", "qty:number");
		Forms.addRecord(admin, SPACE, f, "kind", "a", "price", "1.5", "qty", "2");
		Forms.addRecord(admin, SPACE, f, "kind", "a", "price", "2", "qty", "3");
		Forms.addRecord(admin, SPACE, f, "kind", "b", "price", "100", "qty", "1");
		String stats = admin.get("/magicflu/service/s/" + SPACE + "/formula/sum/" + f + "/stats?bq=kind(eq):a");
		assertEquals(200, admin.status);
		assertTrue(stats, stats.contains("<sum count=\"2\">"));
		assertTrue(stats, stats.contains("<item label=\"price\" fieldName=\"price\"><![CDATA[3.50]]></item>"));
		assertTrue(stats, stats.contains("<item label=\"qty\" fieldName=\"qty\"><![CDATA[5.00]]></item>"));
		String report = admin.get("/magicflu/service/s/" + SPACE + "/forms/" + f + "/records/report/list?bq=kind(eq):b");
		assertEquals(200, admin.status);
		assertTrue(report, report.contains("<totalCount>1</totalCount>") && report.contains("<price>100</price>"));
	}

	/**
	 * 汇总行公式：查询结果的统计按汇总公式计算；自定义视图按分组计算小计
	 */
	@Test
	public void computesTheSumLineOfAQuery() throws Exception {
		String f = createForm(Forms.unique("sl"), " enableSumFormula=\"true\"", new String[] { "kind", "price:number", "qty:number" },
				"<sumline><sumfield label=\"总价\" fieldName=\"price\" formula=\"SUM(price)+SUM(qty)\" pointnum=\"1\"/>"
						+ "<sumfield label=\"均价\" formula=\"AVERAGE(price)\"/><sumfield label=\"错\" formula=\"NOSUCH(qty)\"/></sumline>");
		Forms.addRecord(admin, SPACE, f, "kind", "a", "price", "1.5", "qty", "2");
		Forms.addRecord(admin, SPACE, f, "kind", "a", "price", "2.5", "qty", "4");
		Forms.addRecord(admin, SPACE, f, "kind", "b", "price", "100", "qty", "1");
		String stats = admin.get("/magicflu/service/s/" + SPACE + "/formula/sum/" + f + "/stats?bq=kind(eq):a");
		assertTrue(stats, stats.contains("<sum count=\"2\">"));
		assertTrue(stats, stats.contains("<item label=\"总价\" fieldName=\"price\"><![CDATA[10.0]]></item>"));
		assertTrue(stats, stats.contains("<item label=\"均价\"><![CDATA[2]]></item>"));
		assertTrue(stats, stats.contains("<item label=\"错\" error=\"函数“NOSUCH”不存在\"><![CDATA[]]></item>"));
	}

	/**
	 * 分组的自定义视图：每组的小计
	 */
	@Test
	public void subtotalsTheGroupsOfACustomView() throws Exception {
		String f = createForm(Forms.unique("gb"), "", new String[] { "kind", "qty:number" },
				"<groupByFields><groupByField name=\"kind\" orderby=\"asc\"><subtotal label=\"小计\" formula=\"SUM(qty)*10\"/></groupByField></groupByFields>");
		Forms.addRecord(admin, SPACE, f, "kind", "a", "qty", "1");
		Forms.addRecord(admin, SPACE, f, "kind", "a", "qty", "2");
		Forms.addRecord(admin, SPACE, f, "kind", "b", "qty", "5");
		String data = admin.get("/magicflu/service/s/" + SPACE + "/querycustom/forms/" + f + "/records?start=0&limit=10&bq=kind(orderby):asc");
		assertEquals(200, admin.status);
		assertTrue(data, data.matches("(?s).*<subtotal groupBy=\"kind\" level=\"0\" key=\"a\" row=\"1\"[^>]*><item label=\"小计\"><!\\[CDATA\\[30\\]\\]>.*"));
		assertTrue(data, data.matches("(?s).*<subtotal groupBy=\"kind\" level=\"0\" key=\"b\" row=\"2\"[^>]*><item label=\"小计\"><!\\[CDATA\\[50\\]\\]>.*"));
	}

	/**
	 * 像Forms.createForm一样由CSV建表单，表单元素可带属性和字段以外的定义
	 */
	private static String createForm(String label, String formAttributes, String[] fields, String extra) throws Exception {
		StringBuilder header = new StringBuilder();
		StringBuilder defs = new StringBuilder();
		for (String f : fields) {
			String[] nt = f.split(":");
			header.append(header.length() == 0 ? "" : "\t").append(nt[0]);
			defs.append(Forms.field(nt[0], nt.length > 1 ? nt[1] : "text"));
		}
		String base = "/magicflu/service/s/" + SPACE;
		String csvId = find(admin.post(base + "/import/csvdata", header + "\n", "text/csv; charset=UTF-8"), "csvId=([^&]+)");
		String create = admin.post(base + "/import/csvdata/form?csvId=" + csvId, "<entry><label>" + label
				+ "</label><content><form label=\"" + label + "\"" + formAttributes + "><desc></desc><fields>" + defs + "</fields>"
				+ extra + "</form></content></entry>", "text/xml; charset=UTF-8");
		admin.get(create.trim());
		String taskId = find(admin.location, "taskId=([^&]+)");
		for (int i = 0; i < 600; i++) {
			String progress = admin.get(base + "/progress/" + taskId);
			if (progress.contains("<finished>true</finished>"))
				return find(progress, "<formId>([^<]+)</formId>");
			Thread.sleep(100);
		}
		throw new AssertionError("form " + label + " not created");
	}

	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		if (!m.find())
			throw new AssertionError(regex + " not in " + text);
		return m.group(1);
	}
}
