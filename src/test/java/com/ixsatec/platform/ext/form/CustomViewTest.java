package com.ixsatec.platform.ext.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;

import java.net.URLEncoder;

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

	/**
	 * 预览查询视图的模板：附件字段后面的普通字段仍换成完整的数据标记
	 */
	@Test
	public void previewsATemplateWithAnAttachmentBeforeAPlainField() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = RunningPlatform.DEFAULT_SPACE;
		String formId = Forms.createForm(admin, space, Forms.unique("preview"), "name", Forms.field("files", "attachment"));
		String template = "<![CDATA[<p>$MF(files)$</p><p>$MF(name)$</p>]]>";
		String html = admin.get("/magicflu/html/form/previewQueryCustomView.jsp?spaceId=" + space + "&formId=" + formId
				+ "&template=" + URLEncoder.encode(template, "UTF-8"));
		assertEquals(200, admin.status);
		assertTrue(html, html.contains("<p>files</p><p>{_main::name}</p>"));

		// 提交的表单定义须是所查的表单
		String page = "/magicflu/html/form/previewQueryCustomView.jsp?spaceId=" + space + "&formId=" + formId + "&template="
				+ URLEncoder.encode(template, "UTF-8");
		String own = admin.get("/magicflu/service/s/" + space + "/forms/" + formId);
		html = admin.post(page, "formXml=" + URLEncoder.encode(own, "UTF-8"), "application/x-www-form-urlencoded");
		assertTrue(html, html.contains("<p>files</p><p>{_main::name}</p>"));
		String other = admin.get("/magicflu/service/s/" + space + "/forms/" + Forms.createForm(admin, space, Forms.unique("other"), "name"));
		html = admin.post(page, "formXml=" + URLEncoder.encode(other, "UTF-8"), "application/x-www-form-urlencoded");
		assertTrue(html, html.contains("您没有查看记录的权限") && !html.contains("{_main::name}"));
	}
}
