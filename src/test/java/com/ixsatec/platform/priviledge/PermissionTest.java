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
 * 用户组、权限点和权限组、对象和对象类型的权限设置，以及SecurityFilter按权限放行或拒绝
 */
public class PermissionTest {

	/**
	 * 授予组对空间中表单（对象类型2）的权限码
	 */
	static void grantForms(String space, String authorityId, String acl) throws Exception {
		Session admin = RunningPlatform.admin();
		admin.post("/magicflu/service/s/" + space + "/itemtypeacls", "<entry><content type=\"xml\"><itemTypeAcl><itemTypeId>2"
				+ "</itemTypeId><itemParentId>" + space + "</itemParentId><authorityId>" + authorityId
				+ "</authorityId><acl>" + acl + "</acl></itemTypeAcl></content></entry>", "text/xml");
		assertEquals(201, admin.status);
	}

	@Test
	public void aGroupGrantedARightLetsItsMemberThroughAndNotOthers() throws Exception {
		String space = newSpace(unique("perm"));
		String member = unique("m");
		String other = unique("o");
		newUser(member, "Member");
		newUser(other, "Other");
		grantForms(space, newGroup(space, unique("Editors"), member), "110");

		// 创建表单：组员通过权限检查（到达本版本“不能直接创建表单”的检查），其他人被拒绝
		Session m = login(member, member);
		String answer = m.post("/magicflu/service/s/" + space + "/forms", "<entry/>", "text/xml");
		assertTrue(answer, m.status != 403);
		Session o = login(other, other);
		assertEquals("您无权创建表单", o.post("/magicflu/service/s/" + space + "/forms", "<entry/>", "text/xml"));
		assertEquals(403, o.status);
		o.get("/magicflu/service/s/" + space + "/forms/feed");
		assertEquals(200, o.status);

		// 空间的管理员组：其成员可以管理空间（空间变量），其他人不可以
		Session admin = RunningPlatform.admin();
		String admins = value(admin.get("/magicflu/service/s/" + space + "/authorities/feed?bq=(typeId,eq,4)"), "authId");
		admin.put("/magicflu/service/s/" + space + "/authorities/" + admins, "<entry><content type=\"xml\"><authority><authId>" + admins
				+ "</authId><members><member id=\"" + other + "\"/></members></authority></content></entry>");
		assertEquals(200, admin.status);
		o = login(other, other);
		o.put("/magicflu/service/spaces/variables/" + space, "<variables/>");
		assertEquals(200, o.status);
		m.put("/magicflu/service/spaces/variables/" + space, "<variables/>");
		assertEquals(403, m.status);
	}

	@Test
	public void theRightsOfAUsersGroupsAddUpAndReplaceTheDefaults() throws Exception {
		String space = newSpace(unique("acl"));
		String both = unique("b");
		String creator = unique("c");
		String plain = unique("p");
		newUser(both, "Both");
		newUser(creator, "Creator");
		newUser(plain, "Plain");
		grantForms(space, newGroup(space, unique("Create"), both, creator), "100");
		grantForms(space, newGroup(space, unique("Query"), both), "010");
		String feed = "/magicflu/service/s/" + space + "/forms/feed";
		String forms = "/magicflu/service/s/" + space + "/forms";

		Session s = login(both, both);
		s.get(feed);
		assertEquals(200, s.status);
		s.post(forms, "<entry/>", "text/xml");
		assertTrue(s.status != 403);
		// 只有“创建”权限时不再有默认的“查询”权限
		s = login(creator, creator);
		assertEquals("您无权查询表单", s.get(feed));
		s.post(forms, "<entry/>", "text/xml");
		assertTrue(s.status != 403);
		// 没有设置权限时：登录用户默认可以查询，不能创建
		s = login(plain, plain);
		s.get(feed);
		assertEquals(200, s.status);
		s.post(forms, "<entry/>", "text/xml");
		assertEquals(403, s.status);
	}

	@Test
	public void settingAGroupsRightsAgainAnswersTheirId() throws Exception {
		String space = newSpace(unique("again"));
		String group = newGroup(space, unique("Readers"));
		Session admin = RunningPlatform.admin();
		String acls = "/magicflu/service/s/" + space + "/itemacls";
		for (String acl : new String[] { "0010", "0110" }) {
			String id = admin.post(acls, "<entry><content type=\"xml\"><itemAcl><itemId>form1</itemId><itemTypeId>2</itemTypeId>"
					+ "<authorityId>" + group + "</authorityId><acl>" + acl + "</acl></itemAcl></content></entry>", "text/xml").trim();
			assertEquals(201, admin.status);
			assertEquals("form1_" + group, id);
		}
		assertEquals("0110", value(admin.get(acls + "/form1/" + group), "acl"));
	}

	@Test
	public void theAdministratorSetsReadsAndRemovesRightsOnItemsAndItemTypes() throws Exception {
		String space = newSpace(unique("set"));
		String group = newGroup(space, unique("Readers"));
		Session admin = RunningPlatform.admin();
		String acls = "/magicflu/service/s/" + space + "/itemacls";
		String id = admin.post(acls, "<entry><content type=\"xml\"><itemAcl><itemId>form1</itemId><itemTypeId>2</itemTypeId>"
				+ "<authorityId>" + group + "</authorityId><acl>0010</acl></itemAcl></content></entry>", "text/xml").trim();
		assertEquals(201, admin.status);
		assertEquals("form1_" + group, id);
		String entry = admin.get(acls + "/form1/" + group);
		assertEquals("0010", value(entry, "acl"));
		assertEquals(space, value(entry, "spaceId"));
		admin.put(acls + "/form1/" + group, "<entry><content type=\"xml\"><itemAcl><itemId>form1</itemId><authorityId>" + group
				+ "</authorityId><acl>0110</acl></itemAcl></content></entry>");
		assertEquals("0110", value(admin.get(acls + "/feed?bq=(itemId,eq,form1)"), "acl"));
		admin.delete(acls + "/form1/" + group);
		assertEquals("0", value(admin.get(acls + "/feed?bq=(itemId,eq,form1)"), "totalCount"));

		grantForms(space, group, "010");
		String typeAcl = "/magicflu/service/s/" + space + "/itemtypeacls/" + space + "/2/" + group;
		assertEquals("010", value(admin.get(typeAcl), "acl"));
		assertEquals("1", value(admin.get("/magicflu/service/s/" + space + "/itemtypeacls/feed"), "totalCount"));
		admin.delete(typeAcl);
		assertEquals(200, admin.status);
		assertEquals("0", value(admin.get("/magicflu/service/s/" + space + "/itemtypeacls/feed"), "totalCount"));

		// 只有空间管理员可以设置权限
		String user = unique("u");
		newUser(user, "User");
		Session s = login(user, user);
		s.post(acls, "<entry><content type=\"xml\"><itemAcl><itemId>form1</itemId><authorityId>" + group
				+ "</authorityId><acl>1111</acl></itemAcl></content></entry>", "text/xml");
		assertEquals(403, s.status);
	}
}
