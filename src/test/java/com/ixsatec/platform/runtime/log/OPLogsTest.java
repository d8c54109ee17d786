package com.ixsatec.platform.runtime.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.form.Forms;
import com.ixsatec.platform.user.Accounts;

import java.util.UUID;

import org.junit.Test;

/**
 * 操作日志（job 74）：导出、批量删除等操作记入oplog，管理员在/oplogs按类型、分页查看，其他用户无权查看
 */
public class OPLogsTest {

	@Test
	public void aSpaceExportAndDeletionShowInTheOperationLog() throws Exception {
		Session admin = RunningPlatform.admin();
		String label = "日志" + UUID.randomUUID().toString().substring(0, 8);
		String spaceId = admin.post("/magicflu/service/spaces", "<entry><content type=\"xml\"><workspace><label>" + label
				+ "</label><enableAnonymous>0</enableAnonymous></workspace></content></entry>", "text/xml; charset=UTF-8");
		assertEquals(201, admin.status);
		admin.get("/magicflu/service/s/" + spaceId + "/export/mfd/multiple");
		admin.delete("/magicflu/service/spaces/" + spaceId);
		assertEquals(200, admin.status);

		String exports = admin.get("/magicflu/service/oplogs?optype=EXPORT");
		assertTrue(exports, exports.contains("<spacelabel>" + label + "</spacelabel><content>导出空间为MFD</content>"));
		assertTrue(exports, !exports.contains("<optype>LOGIN</optype>"));
		// 删除后记录的空间已不存在：记下其id
		String last = admin.get("/magicflu/service/oplogs?start=0&limit=1&optype=BULKDELETE");
		assertTrue(last, last.contains("<spacelabel>" + spaceId + "</spacelabel><content>删除空间</content>"));
		assertEquals(1, last.split("<entry>").length - 1);
	}

	@Test
	public void aRecordExportAndABulkUpdateShowInTheOperationLog() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = Accounts.newSpace(Forms.unique("日志"));
		try {
			String label = Forms.unique("日志表");
			String formId = Forms.createForm(admin, space, label, "state");
			String base = "/magicflu/service/s/" + space;
			Forms.addRecord(admin, space, formId, "state", "new");
			admin.put(base + "/forms/" + formId + "/records/bulk?bq=state(eq):new", Forms.recordXml(formId, "state", "done"));
			assertEquals(200, admin.status);
			assertTrue(admin.get(base + "/forms/" + formId + "/records/feed").contains("<state value=\"done\">"));
			admin.get(base + "/export/forms/" + formId + "/data?exportType=1&storageDesc=log");
			assertEquals(303, admin.status);

			String updates = admin.get("/magicflu/service/oplogs?optype=BULKUPDATE");
			assertTrue(updates, updates.contains("<formlabel>" + label + "</formlabel>"));
			String exports = admin.get("/magicflu/service/oplogs?optype=EXPORT");
			assertTrue(exports, exports.contains("<formlabel>" + label + "</formlabel>") && exports.contains("exportType=1"));
		} finally {
			admin.delete("/magicflu/service/spaces/" + space); //其中的表单是公开的：不留给别的测试的用户
		}
	}

	@Test
	public void onlyTheAdministratorReadsTheLog() throws Exception {
		Session visitor = new Session();
		visitor.get("/magicflu/service/oplogs?optype=LOGIN");
		assertEquals(302, visitor.status);
		Session admin = RunningPlatform.admin();
		String account = "log" + UUID.randomUUID().toString().substring(0, 8);
		admin.post("/magicflu/service/users", "<entry><content type=\"xml\"><user><account>" + account
				+ "</account><password>Pass-1234</password><xname>" + account + "</xname><type>0</type></user></content></entry>",
				"text/xml; charset=UTF-8");
		Session user = new Session();
		user.post("/magicflu/login", "action=login&j_username=" + account + "&j_password=Pass-1234&service=/magicflu/start",
				"application/x-www-form-urlencoded");
		user.get("/magicflu/service/oplogs?optype=LOGIN");
		assertEquals(403, user.status);
		// 用户的登录记在日志中
		assertTrue(admin.get("/magicflu/service/oplogs?optype=LOGIN").contains("<creatornum>" + account + "</creatornum>"));
	}
}
