package com.ixsatec.platform.ext.form.bulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.form.Forms;

import org.junit.Test;

/**
 * 按查询条件批量修改、批量删除记录
 */
public class BulkOperateRecordTest {

	@Test
	public void updatesAndDeletesTheRecordsAQueryFinds() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = RunningPlatform.DEFAULT_SPACE;
		String formId = Forms.createForm(admin, space, Forms.unique("bulk"), "name", "state");
		for (String n : new String[] { "a", "b", "c" })
			Forms.addRecord(admin, space, formId, "name", n, "state", "new");
		String records = "/magicflu/service/s/" + space + "/forms/" + formId + "/records";

		admin.put(records + "/bulk?bq=name(in):a,b", Forms.recordXml(formId, "state", "done"));
		assertEquals(200, admin.status);
		assertTrue(admin.get(records + "/feed?bq=state(eq):done").contains("<totalCount>2</totalCount>"));
		assertTrue(admin.get(records + "/feed?bq=state(eq):new").contains(">c</name>"));

		admin.delete(records + "/bulk?bq=state(eq):done%26%26name(eq):a");
		assertEquals(200, admin.status);
		String left = admin.get(records + "/feed?bq=name(orderby):asc");
		assertTrue(left, left.contains("<totalCount>2</totalCount>") && left.contains(">b</name>") && !left.contains(">a</name>"));
	}
}
