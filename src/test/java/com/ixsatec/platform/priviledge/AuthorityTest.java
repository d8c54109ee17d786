package com.ixsatec.platform.priviledge;

import static com.ixsatec.platform.user.Accounts.login;
import static com.ixsatec.platform.user.Accounts.newGroup;
import static com.ixsatec.platform.user.Accounts.newSpace;
import static com.ixsatec.platform.user.Accounts.newUser;
import static com.ixsatec.platform.user.Accounts.unique;
import static com.ixsatec.platform.user.Accounts.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;

import org.junit.Test;

/**
 * 用户组及其成员（/s/{spaceId}/authorities），权限点和权限组（/s/{spaceId}/itemactions、itemactiongroups）
 */
public class AuthorityTest {

	@Test
	public void theAdministratorManagesGroupsAndTheirMembers() throws Exception {
		String space = newSpace(unique("groups"));
		String account = unique("g");
		String userId = newUser(account, "Grouped");
		String name = unique("Team");
		String id = newGroup(space, name, account);
		Session admin = RunningPlatform.admin();
		String base = "/magicflu/service/s/" + space + "/authorities";
		String entry = admin.get(base + "/" + id);
		assertEquals(name, value(entry, "name"));
		assertTrue(entry, entry.contains("<digitalId>" + account + "</digitalId>"));
		// 组员同时成为空间成员
		assertTrue(admin.get("/magicflu/service/s/" + space + "/users/feed?start=0").contains("<id>" + userId + "</id>"));

		admin.put(base + "/" + id, "<entry><content type=\"xml\"><authority><authId>" + id + "</authId><name>" + name
				+ "X</name></authority></content></entry>");
		assertEquals(200, admin.status);
		String feed = admin.get(base + "/feed?bq=(typeId,eq,1)");
		assertEquals("1", value(feed, "totalCount"));
		assertEquals(name + "X", value(feed, "name"));
		assertEquals("1", value(admin.get(base + "/feed?bq=(parentId,eq," + id + ")"), "totalCount"));

		// 同名的组、系统组的删除被拒绝；普通用户不能管理组
		admin.post(base, "<entry><content type=\"xml\"><authority><name>" + name + "X</name><spaceId>" + space
				+ "</spaceId><typeId>1</typeId></authority></content></entry>", "text/xml");
		assertEquals(500, admin.status);
		String anonymous = value(admin.get(base + "/feed?bq=(typeId,eq,3)"), "authId");
		admin.delete(base + "/" + anonymous);
		assertEquals(500, admin.status);
		Session user = login(account, account);
		user.delete(base + "/" + id);
		assertEquals(403, user.status);

		admin.delete(base + "/" + id);
		assertEquals(200, admin.status);
		assertEquals("0", value(admin.get(base + "/feed?bq=(typeId,eq,1)"), "totalCount"));
		assertEquals("0", value(admin.get(base + "/feed?bq=(parentId,eq," + id + ")"), "totalCount"));
	}

	@Test
	public void renamingAGroupWithNewMembersStoresBoth() throws Exception {
		String space = newSpace(unique("rename"));
		String first = unique("g"), second = unique("g");
		newUser(first, "First");
		newUser(second, "Second");
		String name = unique("Team");
		String id = newGroup(space, name, first);
		Session admin = RunningPlatform.admin();
		String base = "/magicflu/service/s/" + space + "/authorities/" + id;
		admin.put(base, "<entry><content type=\"xml\"><authority><authId>" + id + "</authId><name>" + name + "Y</name><members>"
				+ "<member id=\"" + second + "\" name=\"" + second + "\"/></members></authority></content></entry>");
		assertEquals(200, admin.status);
		String entry = admin.get(base);
		assertEquals(name + "Y", value(entry, "name"));
		assertTrue(entry, entry.contains("<digitalId>" + second + "</digitalId>"));
	}

	@Test
	public void theSuperAdministratorManagesItemActionsAndEveryoneReadsThem() throws Exception {
		String space = RunningPlatform.DEFAULT_SPACE;
		String base = "/magicflu/service/s/" + space;
		Session admin = RunningPlatform.admin();
		String action = admin.get(base + "/itemactions/14");
		assertEquals("创建表单", value(action, "name"));
		assertEquals("1", value(action, "groupId"));
		assertEquals("100", value(admin.get(base + "/itemactiongroups/1"), "aclCoding"));
		assertEquals("7", value(admin.get(base + "/itemactiongroups/feed?bq=(itemTypeId,eq,3)"), "totalCount"));

		String id = String.valueOf(9000 + (int) (System.nanoTime() % 900));
		admin.post(base + "/itemactions", "<entry><content type=\"xml\"><itemAction><actionId>" + id
				+ "</actionId><name>测试权限点</name><groupId>0</groupId></itemAction></content></entry>", "text/xml");
		assertEquals(201, admin.status);
		admin.put(base + "/itemactions/" + id, "<entry><content type=\"xml\"><itemAction><actionId>" + id
				+ "</actionId><name>改名的权限点</name><groupId>0</groupId></itemAction></content></entry>");
		assertEquals("改名的权限点", value(admin.get(base + "/itemactions/feed?bq=(actionId,eq," + id + ")"), "name"));

		String account = unique("r");
		newUser(account, "Reader");
		Session user = login(account, account);
		assertEquals("改名的权限点", value(user.get(base + "/itemactions/" + id), "name"));
		user.delete(base + "/itemactions/" + id);
		assertEquals(403, user.status);
		admin.delete(base + "/itemactions/" + id);
		assertEquals(200, admin.status);
		assertEquals("0", value(admin.get(base + "/itemactions/feed?bq=(actionId,eq," + id + ")"), "totalCount"));
	}
}
