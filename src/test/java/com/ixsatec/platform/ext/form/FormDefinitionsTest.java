package com.ixsatec.platform.ext.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;

/**
 * 表单定义：列表、XML、JSON、版本检查；这一版本不能直接建、改、删表单，只能改单个字段；缺省表单
 */
public class FormDefinitionsTest {

	private static final String SPACE = RunningPlatform.DEFAULT_SPACE;

	private static final String BASE = "/magicflu/service/s/" + SPACE;

	@Test
	public void readsADefinitionAsFeedXmlAndJson() throws Exception {
		Session admin = RunningPlatform.admin();
		String label = Forms.unique("def");
		String formId = Forms.createForm(admin, SPACE, label, "title", "price:number");

		String feed = admin.get(BASE + "/forms/feed?start=0&limit=5&bq=(label,eq," + label + ")");
		assertTrue(feed, feed.contains("<totalCount>1</totalCount>") && feed.contains("<id>" + formId + "</id>"));
		String xml = admin.get(BASE + "/forms/" + formId);
		assertTrue(xml, xml.contains("<label>" + label + "</label>") && xml.contains("name=\"price\"") && xml.contains("<relatedForms>"));
		String json = admin.get("/magicflu/service/s/json/" + SPACE + "/forms/" + formId + "?selector=content");
		assertTrue(json, json.startsWith("{\"entry\":") && json.contains("\"label\":\"" + label + "\"") && json.contains("\"name\":\"title\""));
		// 版本已变时得到新的定义
		String checked = admin.get(BASE + "/forms/" + formId + "/check/0_0");
		assertEquals(200, admin.status);
		assertTrue(checked, checked.contains("<id>" + formId + "</id>"));
		String related = admin.get(BASE + "/relation/forms/feed?start=0&limit=-1");
		assertTrue(related, related.contains("<id>" + formId + "</id>"));
	}

	@Test
	public void refusesDirectChangesButUpdatesOneField() throws Exception {
		Session admin = RunningPlatform.admin();
		String formId = Forms.createForm(admin, SPACE, Forms.unique("edition"), "title");
		String entry = admin.get(BASE + "/forms/" + formId);
		admin.post(BASE + "/forms", entry, "text/xml");
		assertEquals(500, admin.status);
		admin.put(BASE + "/forms/" + formId, entry);
		assertEquals(500, admin.status);
		admin.delete(BASE + "/forms/" + formId);
		assertEquals(500, admin.status);
		admin.get(BASE + "/forms/" + formId);
		assertEquals(200, admin.status);

		String version = admin.put(BASE + "/forms/" + formId + "/partial/fields/email", Forms.field("email", "text"));
		assertEquals(200, admin.status);
		assertEquals("2", version.trim());
		String id = Forms.addRecord(admin, SPACE, formId, "title", "t", "email", "a@b.c");
		assertTrue(admin.get(BASE + "/forms/" + formId + "/records/" + id).contains("<email>a@b.c</email>"));
	}

	@Test
	public void setsTheDefaultFormForSavedPages() throws Exception {
		Session admin = RunningPlatform.admin();
		String formId = Forms.createForm(admin, SPACE, Forms.unique("dflt"), "title");
		// 只有超级管理员能设置
		Session visitor = new Session();
		visitor.post("/magicflu/service/saveToForm/normal/" + formId, "", "text/plain");
		assertFalse(visitor.status == 201);
		admin.post("/magicflu/service/saveToForm/normal/" + formId, "", "text/plain");
		assertEquals(201, admin.status);
		Properties settings = new Properties();
		FileInputStream in = new FileInputStream(new File(System.getProperty("magicflu.home"), "webapp/WEB-INF/classes/system.config"));
		settings.load(in);
		in.close();
		assertEquals(formId, settings.getProperty("defaultNormalForm"));
		assertFalse(formId.equals(settings.getProperty("defaultWebpageForm")));
	}
}
