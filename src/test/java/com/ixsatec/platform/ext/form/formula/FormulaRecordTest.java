package com.ixsatec.platform.ext.form.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.form.Forms;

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
		form = Forms.createForm(admin, SPACE, Forms.unique("fx"), "price:number", "qty:number", "name",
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
	}
}
