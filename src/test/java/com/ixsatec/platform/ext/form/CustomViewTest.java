package com.ixsatec.platform.ext.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;

import org.junit.Test;

/**
 * 自定义查询视图：查询结果的记录数据（含合计）和表单的查询模板
 */
public class CustomViewTest {

	@Test
	public void servesTheQueryViewDataAndTemplate() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = RunningPlatform.DEFAULT_SPACE;
		String formId = Forms.createForm(admin, space, Forms.unique("view"), "name", "qty:number");
		Forms.addRecord(admin, space, formId, "name", "x", "qty", "2");
		Forms.addRecord(admin, space, formId, "name", "y", "qty", "5");
		Forms.addRecord(admin, space, formId, "name", "z", "qty", "9");
		String base = "/magicflu/service/s/" + space + "/querycustom/forms/" + formId;

		String data = admin.get(base + "/records?start=0&limit=2&bq=qty(lt):9%26%26qty(orderby):desc");
		assertEquals(200, admin.status);
		assertTrue(data, data.contains("<result><feed><record id=") && data.contains("<sum count=\"2\"><item label=\"qty\" fieldName=\"qty\"><![CDATA[7.00]]>"));
		assertTrue(data, data.indexOf("<name>y</name>") > 0 && data.indexOf("<name>y</name>") < data.indexOf("<name>x</name>") && !data.contains("<name>z</name>"));
		assertEquals("<![CDATA[]]>", admin.get(base + "/template").trim());
	}
}
