package com.ixsatec.platform.ext.form.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.form.Forms;

import org.junit.Test;

/**
 * 记录的HTML字段：提交时另存的HTML内容按字段取回
 */
public class HtmlFieldTest {

	@Test
	public void servesTheHtmlOfARecordField() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = RunningPlatform.DEFAULT_SPACE;
		String formId = Forms.createForm(admin, space, Forms.unique("html"), "title", "body:html");
		String records = "/magicflu/service/s/" + space + "/forms/" + formId + "/records";
		String id = admin.post(records, "<entry><formId>" + formId + "</formId><content type=\"xml\"><record><title>t</title>"
				+ "<body attachment=\"true\"><![CDATA[<p>Hello <b>there</b></p>]]></body></record></content></entry>", "text/xml").trim();
		assertEquals(id, 201, admin.status);
		String html = admin.get(records + "/" + id + "/view/body");
		assertEquals(200, admin.status);
		assertTrue(html, html.contains("<p>Hello <b>there</b></p>"));
	}
}
