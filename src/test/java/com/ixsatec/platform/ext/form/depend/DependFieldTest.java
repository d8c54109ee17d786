package com.ixsatec.platform.ext.form.depend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.form.Forms;

import org.junit.Test;

/**
 * 字段依赖：跟随引用字段依赖主引用字段；被引用的记录修改后，引用它的记录知道依赖已变
 */
public class DependFieldTest {

	@Test
	public void findsDependenciesAndSeesADependencyChange() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = RunningPlatform.DEFAULT_SPACE;
		String base = "/magicflu/service/s/" + space;
		String people = Forms.createForm(admin, space, Forms.unique("dpeople"), "name", "phone");
		String ann = Forms.addRecord(admin, space, people, "name", "Ann", "phone", "1");
		String calls = Forms.createForm(admin, space, Forms.unique("dcalls"), "topic",
				Forms.field("who", "reference", "sourceFormId", people, "sourceFieldName", "name", "sourceFieldType", "text", "dependOn", "who"),
				Forms.field("whoPhone", "reference", "sourceFormId", people, "sourceFieldName", "phone", "sourceFieldType", "text", "dependOn",
						"who"));
		String call = Forms.addRecord(admin, space, calls, "topic", "t", "who", ann);

		String depends = admin.get(base + "/findDependFields/" + calls + "/whoPhone");
		assertTrue(depends, depends.contains("<totalCount>1</totalCount>") && depends.contains("<fieldName>who</fieldName>"));
		String dependers = admin.get(base + "/isDepended/" + calls + "/who");
		assertTrue(dependers, dependers.contains("<totalCount>1</totalCount>") && dependers.contains("<fieldName>whoPhone</fieldName>"));
		assertTrue(admin.get(base + "/isDepended/" + calls + "/topic").contains("<totalCount>0</totalCount>"));

		String check = base + "/forms/" + calls + "/records/" + call + "/check";
		assertEquals("false", admin.get(check).trim());
		Thread.sleep(20);
		admin.put(base + "/forms/" + people + "/records/" + ann, "<entry><id>" + ann + "</id><formId>" + people
				+ "</formId><content type=\"xml\"><record><phone>2</phone></record></content></entry>");
		assertEquals("true", admin.get(check).trim());
	}
}
