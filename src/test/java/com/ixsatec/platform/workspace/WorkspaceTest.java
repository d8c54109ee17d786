package com.ixsatec.platform.workspace;

import static com.ixsatec.platform.user.Accounts.login;
import static com.ixsatec.platform.user.Accounts.newGroup;
import static com.ixsatec.platform.user.Accounts.newSpace;
import static com.ixsatec.platform.user.Accounts.newUser;
import static com.ixsatec.platform.user.Accounts.path;
import static com.ixsatec.platform.user.Accounts.unique;
import static com.ixsatec.platform.user.Accounts.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;

import org.junit.Test;

/**
 * 空间：列表、新建、修改、设为默认空间、快捷地址、删除；空间变量；空间成员
 */
public class WorkspaceTest {

	/**
	 * 空间基本信息页面（baseinfo.jsp）提交的修改
	 */
	private static String settings(String id, String label, String shortcut, int defaulte) {
		return "<entry><id>" + id + "</id><content type=\"xml\"><workspace><label><![CDATA[" + label + "]]></label>"
				+ "<desc><![CDATA[]]></desc><aclLevel>0</aclLevel><publick>0</publick><shortcut>" + shortcut
				+ "</shortcut><defaulte>" + defaulte + "</defaulte><isTest>0</isTest><homePageType>0</homePageType>"
				+ "<enableAnonymous>0</enableAnonymous><canSwitch>1</canSwitch></workspace></content></entry>";
	}

	private static void members(Session admin, String method, String space, String userId) throws Exception {
		admin.call(method, "/magicflu/service/s/" + space + "/users", ("<spaceuser><spaceId>" + space
				+ "</spaceId><members><member id=\"" + userId + "\"/></members></spaceuser>").getBytes("UTF-8"), "text/xml");
	}

	@Test
	public void theAdministratorCreatesRenamesDefaultsOpensAndDeletesSpaces() throws Exception {
		Session admin = RunningPlatform.admin();
		String first = newSpace(unique("First"));
		String second = newSpace(unique("Second"));
		String label = unique("Renamed");
		String shortcut = unique("w");
		try {
			admin.put("/magicflu/service/spaces/" + first, settings(first, label, shortcut, 1));
			assertEquals(200, admin.status);
			String entry = admin.get("/magicflu/service/spaces/" + first);
			assertEquals(label, value(entry, "label"));
			assertEquals("1", value(entry, "defaulte"));
			assertEquals("0", value(admin.get("/magicflu/service/spaces/" + RunningPlatform.DEFAULT_SPACE), "defaulte"));
			// 默认空间：不指定空间时进入它
			admin.get("/magicflu/start");
			assertEquals("/magicflu/html/form/main.jsp?spaceId=" + first + "&redirect=true", path(admin));
			admin.get("/magicflu/w/" + shortcut);
			assertEquals("/magicflu/html/form/main.jsp?spaceId=" + first + "&redirect=true", path(admin));
		} finally {
			admin.put("/magicflu/service/spaces/" + RunningPlatform.DEFAULT_SPACE,
					settings(RunningPlatform.DEFAULT_SPACE, "默认空间", "", 1));
		}
		assertEquals("0", value(admin.get("/magicflu/service/spaces/" + first), "defaulte"));

		// 删除空间：空间、它的组和成员都不在了
		String account = unique("d");
		newUser(account, "Deleted");
		newGroup(second, unique("G"), account);
		admin.delete("/magicflu/service/spaces/" + second);
		assertEquals(200, admin.status);
		String feed = admin.get("/magicflu/service/spaces/feed?start=0&limit=-1");
		assertFalse(feed, feed.contains(second));
		assertTrue(feed, feed.contains(first));
		assertEquals("0", value(admin.get("/magicflu/service/s/" + second + "/users/feed?start=0"), "totalCount"));
		assertEquals("0", value(admin.get("/magicflu/service/s/" + second + "/authorities/feed"), "totalCount"));

		// 名称为空时拒绝；普通用户不能新建空间
		String refused = admin.post("/magicflu/service/spaces", "<entry><content type=\"xml\"><workspace><label></label>"
				+ "</workspace></content></entry>", "text/xml");
		assertEquals(500, admin.status);
		assertTrue(refused, refused.contains("空间名称不能为空"));
		Session user = login(account, account);
		user.post("/magicflu/service/spaces", "<entry><content type=\"xml\"><workspace><label>" + unique("x")
				+ "</label></workspace></content></entry>", "text/xml");
		assertEquals(403, user.status);
	}

	@Test
	public void aSpaceIsRenamedWithoutSendingItsDefaultFlag() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = newSpace(unique("rename"));
		String label = unique("Renamed");
		admin.put("/magicflu/service/spaces/" + space, "<entry><id>" + space + "</id><content type=\"xml\"><workspace><label>"
				+ label + "</label></workspace></content></entry>");
		assertEquals(200, admin.status);
		String entry = admin.get("/magicflu/service/spaces/" + space);
		assertEquals(label, value(entry, "label"));
		assertEquals("0", value(entry, "defaulte"));
	}

	@Test
	public void theSpaceAdministratorSetsAndReadsTheSpaceVariables() throws Exception {
		String space = newSpace(unique("vars"));
		Session admin = RunningPlatform.admin();
		String variables = "<variables><variable name=\"rate\" type=\"number\">0.13</variable></variables>";
		admin.put("/magicflu/service/spaces/variables/" + space, variables);
		assertEquals(200, admin.status);
		assertEquals(variables, admin.get("/magicflu/service/spaces/variables/" + space).trim());
		// 修改空间的基本信息不改变变量
		admin.put("/magicflu/service/spaces/" + space, settings(space, unique("vars"), "", 0));
		assertEquals(variables, admin.get("/magicflu/service/spaces/variables/" + space).trim());

		String account = unique("v");
		newUser(account, "NotAdmin");
		Session user = login(account, account);
		user.put("/magicflu/service/spaces/variables/" + space, "<variables/>");
		assertEquals(403, user.status);
		assertEquals(variables, admin.get("/magicflu/service/spaces/variables/" + space).trim());
	}

	@Test
	public void membersSeeTheirSpacesAndLandInThem() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = newSpace(unique("members"));
		String elsewhere = newSpace(unique("elsewhere"));
		String account = unique("s");
		String userId = newUser(account, "Member");
		members(admin, "POST", space, userId);
		assertEquals(201, admin.status);
		String list = admin.get("/magicflu/service/s/" + space + "/users/feed?start=0&limit=10");
		assertEquals("1", value(list, "totalCount"));
		assertEquals(account, value(list, "account"));

		// 成员看到自己所在的空间（不看到其他需要登录的空间），管理员看到所有空间
		Session user = login(account, account);
		String feed = user.get("/magicflu/service/spaces/feed?start=0&limit=-1");
		assertTrue(feed, feed.contains(space));
		assertFalse(feed, feed.contains(elsewhere) || feed.contains(RunningPlatform.DEFAULT_SPACE));
		feed = admin.get("/magicflu/service/spaces/feed?start=0&limit=-1");
		assertTrue(feed, feed.contains(space) && feed.contains(elsewhere) && feed.contains(RunningPlatform.DEFAULT_SPACE));
		// 登录后进入的空间：所要的空间不可进入时进入一个可以进入的空间（其他测试的空间可能允许匿名访问）
		user.get("/magicflu/start?spaceId=" + elsewhere);
		assertTrue(path(user), path(user).startsWith("/magicflu/html/form/main.jsp?spaceId=") && !path(user).contains(elsewhere));
		user.get("/magicflu/start?spaceId=" + space);
		assertEquals("/magicflu/html/form/main.jsp?spaceId=" + space + "&redirect=true", path(user));

		members(admin, "DELETE", space, userId);
		assertEquals(200, admin.status);
		assertEquals("0", value(admin.get("/magicflu/service/s/" + space + "/users/feed?start=0"), "totalCount"));
		user = login(account, account);
		assertFalse(user.get("/magicflu/service/spaces/feed?start=0&limit=-1").contains(space));
	}
}
