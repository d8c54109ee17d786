package com.ixsatec.platform.ext.form.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.form.Forms;

import org.junit.Test;

/**
 * 草稿（临时记录）：保存得到草稿ID，丢弃后不再保留；不合法的记录不能存为草稿
 */
public class TempRecordTest {

	@Test
	public void savesAndDiscardsADraft() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = RunningPlatform.DEFAULT_SPACE;
		String formId = Forms.createForm(admin, space, Forms.unique("draft"), "title");
		String temp = "/magicflu/service/s/" + space + "/temp/records";
		String draftId = admin.post(temp, Forms.recordXml(formId, "title", "half done"), "text/xml").trim();
		assertEquals(200, admin.status);
		assertTrue(draftId, draftId.matches("[0-9a-f-]{36}"));
		admin.delete(temp + "/" + draftId);
		assertEquals(200, admin.status);
		// 草稿不是记录
		assertTrue(admin.get("/magicflu/service/s/" + space + "/forms/" + formId + "/records/feed").contains("<totalCount>0</totalCount>"));
		admin.post(temp, "<entry><content type=\"xml\"><record><title>x</title></record></content></entry>", "text/xml");
		assertEquals(500, admin.status);
	}
}
