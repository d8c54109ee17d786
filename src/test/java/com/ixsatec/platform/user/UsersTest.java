package com.ixsatec.platform.user;

import static com.ixsatec.platform.user.Accounts.login;
import static com.ixsatec.platform.user.Accounts.newUser;
import static com.ixsatec.platform.user.Accounts.path;
import static com.ixsatec.platform.user.Accounts.unique;
import static com.ixsatec.platform.user.Accounts.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * 登录账号：列表、新建、修改、删除，锁定、解锁、重置密码，邮件设置，导入导出
 */
public class UsersTest {

	private static String user(String account, String name) {
		return "<entry><content type=\"xml\"><user><account>" + account + "</account><xname>" + name
				+ "</xname><email>" + account + "@example.org</email></user></content></entry>";
	}

	@Test
	public void theAdministratorListsCreatesEditsAndDeletesUsers() throws Exception {
		Session admin = RunningPlatform.admin();
		String account = unique("a");
		String id = admin.post("/magicflu/service/users", user(account, "Ann"), "text/xml").trim();
		assertEquals(201, admin.status);
		String feed = admin.get("/magicflu/service/users/feed?bq=(account,eq," + account + ")");
		assertEquals("1", value(feed, "totalCount"));
		assertEquals(id, value(feed, "id"));

		admin.put("/magicflu/service/users/" + id, "<entry><id>" + id + "</id><content type=\"xml\"><user><account>"
				+ account + "</account><xname>Ann Lee</xname></user></content></entry>");
		assertEquals(200, admin.status);
		String entry = admin.get("/magicflu/service/users/" + id);
		assertEquals("Ann Lee", value(entry, "xname"));
		assertEquals(account + "@example.org", value(entry, "email"));
		assertFalse(entry, entry.contains("<password>"));
		// 不能改名为系统保留的账号
		admin.put("/magicflu/service/users/" + id, "<entry><id>" + id + "</id><content type=\"xml\"><user><account>Admin</account>"
				+ "</user></content></entry>");
		assertEquals(500, admin.status);
		assertEquals("/magicflu/start", path(login(account, account)));

		// 账号为空、重复、含其他字符时拒绝；普通用户不能新建
		admin.post("/magicflu/service/users", user("", "Nobody"), "text/xml");
		assertEquals(500, admin.status);
		assertTrue(admin.post("/magicflu/service/users", user(account, "Again"), "text/xml").contains("账号已存在"));
		assertEquals(500, admin.status);
		admin.post("/magicflu/service/users", user("a b", "Space"), "text/xml");
		assertEquals(500, admin.status);
		Session someone = login(account, account);
		someone.post("/magicflu/service/users", user(unique("b"), "Bob"), "text/xml");
		assertEquals(403, someone.status);

		admin.delete("/magicflu/service/users/" + id);
		assertEquals(200, admin.status);
		assertEquals("0", value(admin.get("/magicflu/service/users/feed?bq=(account,eq," + account + ")"), "totalCount"));
		assertTrue(path(login(account, account)).contains("errorCode=3"));
	}

	@Test
	public void theAdministratorLocksUnlocksAndResetsAUser() throws Exception {
		String account = unique("l");
		String id = newUser(account, "Locked");
		Session admin = RunningPlatform.admin();
		admin.put("/magicflu/service/users/lock/" + id, "<entry/>");
		assertEquals(200, admin.status);
		assertEquals("1", value(admin.get("/magicflu/service/users/" + id), "lock"));
		assertTrue(path(login(account, account)).contains("errorCode=2"));
		admin.put("/magicflu/service/users/unlock/" + id, "<entry/>");
		assertEquals("0", value(admin.get("/magicflu/service/users/" + id), "lock"));

		// 重置后密码与账号相同，登录后须先修改密码
		Session user = login(account, account);
		user.put("/magicflu/service/passwords/modify/" + account, "<entry><content type=\"xml\"><user><oldPassword>"
				+ account + "</oldPassword><password>Other#123</password></user></content></entry>");
		admin.put("/magicflu/service/passwords/reset/" + id, "<entry/>");
		assertEquals(200, admin.status);
		user = login(account, account);
		assertEquals("/magicflu/html/user/forceChangePassword.jsp?service=/magicflu/start", path(user));
		user.get("/magicflu/service/users/feed");
		assertTrue(path(user).startsWith("/magicflu/html/user/forceChangePassword.jsp"));
		assertTrue(user.get("/magicflu/html/user/forceChangePassword.jsp?service=/magicflu/start").contains("登录前须修改密码"));
		user.put("/magicflu/service/passwords/modify/" + account, "<entry><content type=\"xml\"><user><oldPassword>"
				+ account + "</oldPassword><password>Third#123</password></user></content></entry>");
		assertEquals(200, user.status);
		user.get("/magicflu/service/users/feed");
		assertEquals(200, user.status);
		assertEquals("/magicflu/start", path(login(account, "Third#123")));
	}

	@Test
	public void aUserSetsTheirMailSettings() throws Exception {
		String account = unique("m");
		String id = newUser(account, "Mailer");
		Session user = login(account, account);
		user.put("/magicflu/service/usermailconf/modify/" + account, "<entry><content type=\"xml\"><user><attributes>"
				+ "<sendmail><host>smtp.example.org</host><from>" + account + "@example.org</from></sendmail>"
				+ "</attributes></user></content></entry>");
		assertEquals(200, user.status);
		String entry = RunningPlatform.admin().get("/magicflu/service/users/" + id);
		assertTrue(entry, entry.contains("<attributes><sendmail><host>smtp.example.org</host>"));
		assertEquals("Mailer", value(entry, "xname"));
	}

	@Test
	public void mailSettingsReplaceOnlyTheirOwnSectionOfTheUsersAttributes() {
		String merged = AttributeMerger.merge("sendmail",
				"<attributes><sms><port>1</port></sms><sendmail><host>old</host></sendmail></attributes>",
				"<attributes><sendmail><host>new</host></sendmail><sms><port>2</port></sms></attributes>");
		assertEquals("<attributes><sms><port>1</port></sms><sendmail><host>new</host></sendmail></attributes>", merged);
		assertEquals("<attributes><sendmail><host>h</host></sendmail></attributes>",
				AttributeMerger.merge("sendmail", null, "<sendmail><host>h</host></sendmail>"));
	}

	@Test
	public void theAdministratorExportsTheUsersAndImportsTheFileAgain() throws Exception {
		String account = unique("e");
		newUser(account, "Exported");
		Session admin = RunningPlatform.admin();
		admin.get("/magicflu/service/users/export/data");
		assertEquals(200, admin.status);
		String csv = new String(admin.bytes, "GBK");
		assertTrue(csv, csv.startsWith("\"账号\",\"姓名\",\"电子邮件\",\"手机号码\",\"备注\",\"状态\""));
		assertTrue(csv, csv.contains("\"" + account + "\",\"Exported\""));

		String added = unique("i");
		csv = csv.replace("\"" + account + "\",\"Exported\"", "\"" + account + "\",\"Imported\"")
				+ "\"" + added + "\",\"Added\",\"\",\"\",\"\",\"已禁用\"\n";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"users.csv\"\r\n"
				+ "Content-Type: text/csv\r\n\r\n").getBytes("UTF-8"));
		body.write(csv.getBytes("GBK"));
		body.write("\r\n--b--\r\n".getBytes("UTF-8"));
		admin.call("POST", "/magicflu/service/users/importe/data", body.toByteArray(), "multipart/form-data; boundary=b");
		assertEquals(200, admin.status);
		StringBuilder log = new StringBuilder();
		for (int i = 0; i < 100 && log.indexOf("CSV中包含数据") < 0; i++) {
			String s = admin.get("/magicflu/service/users/importe/progress");
			if (!"MFNULL".equals(s) && !"MFOVER".equals(s))
				log.append(s).append("#MF#");
			Thread.sleep(100);
		}
		assertTrue(log.toString(), log.indexOf("成功更新账号" + account) >= 0 && log.indexOf("成功创建账号" + added) >= 0);
		assertEquals("Imported", value(admin.get("/magicflu/service/users/" + account), "xname"));
		assertEquals("1", value(admin.get("/magicflu/service/users/" + added), "lock"));
	}
}
