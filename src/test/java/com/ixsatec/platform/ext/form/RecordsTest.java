package com.ixsatec.platform.ext.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;

import org.junit.Test;

/**
 * 记录的新建、修改、查看（XML、JSON）、删除，以及必填、唯一的校验
 */
public class RecordsTest {

	private static final String SPACE = RunningPlatform.DEFAULT_SPACE;

	@Test
	public void addsEditsViewsAndDeletesARecord() throws Exception {
		Session admin = RunningPlatform.admin();
		String formId = Forms.createForm(admin, SPACE, Forms.unique("rec"), "title", "qty:number", "due:date");
		String base = "/magicflu/service/s/" + SPACE + "/forms/" + formId + "/records";
		String id = Forms.addRecord(admin, SPACE, formId, "title", "pen & ink", "qty", "3", "due", "2024-05-06");

		admin.put(base + "/" + id, "<entry><id>" + id + "</id><formId>" + formId
				+ "</formId><content type=\"xml\"><record><qty>7.5</qty></record></content></entry>");
		assertEquals(200, admin.status);
		String xml = admin.get(base + "/" + id);
		assertTrue(xml, xml.contains("<title>pen &amp; ink</title>") && xml.contains("<qty>7.5") && xml.contains("<due>2024-05-06</due>"));
		String json = admin.get("/magicflu/service/s/json/" + SPACE + "/forms/" + formId + "/records/" + id);
		assertTrue(json, json.contains("\"title\":\"pen & ink\"") && json.contains("\"qty\":7.5"));
		// 带会话参数的地址
		admin.get(base + "/" + id + ";JESSSIONID=x");
		assertEquals(200, admin.status);

		admin.delete(base + "/" + id);
		assertEquals(200, admin.status);
		assertTrue(admin.get(base + "/feed").contains("<totalCount>0</totalCount>"));
	}

	@Test
	public void refusesARecordThatBreaksARequiredOrUniqueField() throws Exception {
		Session admin = RunningPlatform.admin();
		String formId = Forms.createForm(admin, SPACE, Forms.unique("val"),
				Forms.field("code", "text", "required", "true", "unique", "true", "maxlen", "5"), "note");
		Forms.addRecord(admin, SPACE, formId, "code", "A1", "note", "x");
		String base = "/magicflu/service/s/" + SPACE + "/forms/" + formId + "/records";
		String missing = admin.post(base, Forms.recordXml(formId, "note", "y"), "text/xml");
		assertEquals(500, admin.status);
		assertTrue(missing, missing.contains("字段“code”不能为空"));
		String twice = admin.post(base, Forms.recordXml(formId, "code", "A1"), "text/xml");
		assertTrue(twice, twice.contains("该字段的值必须唯一"));
		String tooLong = admin.post(base, Forms.recordXml(formId, "code", "ABCDEFG"), "text/xml");
		assertEquals(500, admin.status);
		assertTrue(admin.get(base + "/feed").contains("<totalCount>1</totalCount>"));
		assertTrue(tooLong, tooLong.contains("code"));
	}
}
