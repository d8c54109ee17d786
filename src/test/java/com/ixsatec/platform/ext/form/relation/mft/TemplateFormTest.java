package com.ixsatec.platform.ext.form.relation.mft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.form.Forms;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * 表单模板（工具）：保存模板，由模板在空间中建出相互引用的表单
 */
public class TemplateFormTest {

	@Test
	public void createsRelatedFormsFromATemplate() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = Forms.createSpace(admin, Forms.unique("tpl"));
		String base = "/magicflu/service/s/" + space;
		String label = Forms.unique("tool");
		String tool = "<entry><title>" + label + "</title><label>" + label + "</label><desc>contacts and calls</desc><version>1</version>"
				+ "<recursive>1</recursive><content><feed>"
				+ "<entry><id>old-calls</id><label>calls</label><content><form label=\"calls\"><fields>" + Forms.field("topic", "text")
				+ Forms.field("who", "reference", "sourceFormId", "old-contacts", "sourceFieldName", "name", "sourceFieldType", "text", "dependOn", "who")
				+ "</fields></form></content></entry>"
				+ "<entry><id>old-contacts</id><label>contacts</label><content><form label=\"contacts\"><fields>" + Forms.field("name", "text")
				+ "</fields></form></content></entry></feed></content></entry>";
		admin.post(base + "/tools", tool, "text/xml");
		assertEquals(201, admin.status);
		String tools = admin.get(base + "/tools/feed?bq=(label,eq," + label + ")");
		String toolId = find(tools, "<id>([^<]+)</id>");
		assertTrue(admin.get(base + "/tools/" + toolId + "/formXml").startsWith("<feed><entry><id>old-calls</id>"));

		String taskId = admin.post(base + "/import/forms/tool/" + toolId, "", "text/plain").trim();
		assertEquals(200, admin.status);
		String progress = "";
		for (int i = 0; i < 300 && !progress.contains("<finished>true</finished>"); i++) {
			Thread.sleep(100);
			progress = admin.get(base + "/import/forms/progress/" + taskId + "?status");
		}
		assertTrue(progress, progress.contains("共导入表单：2 个"));
		String contacts = find(admin.get(base + "/forms/feed?bq=(label,eq,contacts)"), "<id>([^<]+)</id>");
		String calls = admin.get(base + "/forms/feed?bq=(label,eq,calls)");
		assertTrue(calls, calls.contains("sourceFormId=\"" + contacts + "\""));
		String callsId = find(calls, "<id>([^<]+)</id>");
		String ann = Forms.addRecord(admin, space, contacts, "name", "Ann");
		String call = Forms.addRecord(admin, space, callsId, "topic", "hello", "who", ann);
		assertTrue(admin.get(base + "/forms/" + callsId + "/records/feed").contains(">Ann</who>"));
		assertTrue(call.length() > 0);
	}

	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? m.group(1) : null;
	}
}
