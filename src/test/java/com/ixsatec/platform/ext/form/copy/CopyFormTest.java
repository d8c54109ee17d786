package com.ixsatec.platform.ext.form.copy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.form.Forms;

import org.junit.Test;

/**
 * 复制表单：新表单名称加“副本”，定义相同，不带记录
 */
public class CopyFormTest {

	@Test
	public void copiesADefinitionWithoutItsRecords() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = RunningPlatform.DEFAULT_SPACE;
		String label = Forms.unique("orig");
		String formId = Forms.createForm(admin, space, label, "title", "qty:number");
		Forms.addRecord(admin, space, formId, "title", "a", "qty", "1");

		String copyId = admin.post("/magicflu/service/s/" + space + "/copy/form", "formId=" + formId,
				"application/x-www-form-urlencoded").trim();
		assertEquals(201, admin.status);
		assertFalse(copyId.equals(formId));
		String copy = admin.get("/magicflu/service/s/" + space + "/forms/" + copyId);
		assertTrue(copy, copy.contains("<label>" + label + "副本</label>") && copy.contains("name=\"qty\""));
		assertTrue(admin.get("/magicflu/service/s/" + space + "/forms/" + copyId + "/records/feed").contains("<totalCount>0</totalCount>"));
		Forms.addRecord(admin, space, copyId, "title", "b", "qty", "2");
	}
}
