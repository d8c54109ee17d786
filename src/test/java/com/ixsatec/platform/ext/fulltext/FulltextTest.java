package com.ixsatec.platform.ext.fulltext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.form.Forms;
import com.ixsatec.platform.user.Accounts;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * 全文检索：记录保存、修改、删除后更新索引（后台的索引队列），在空间中按词检索，只列出有权查看的表单的记录
 */
public class FulltextTest {

	/**
	 * 表单设计器给每个表单加上的系统字段（检索结果要列出它们）
	 */
	static String[] withSystemFields(String... fields) {
		List<String> all = new ArrayList<String>(Arrays.asList(fields));
		for (String name : new String[] { "created", "updated", "creatorname", "creatornum", "updatorname", "updatornum" })
			all.add("<field name=\"" + name + "\" label=\"" + name + "\" type=\"system\"/>");
		return all.toArray(new String[0]);
	}

	/**
	 * 检索，等后台的索引队列处理到期望的结果数（至多20秒）
	 */
	static String search(Session s, String space, String query, int expected) throws Exception {
		String feed = null;
		for (int i = 0; i < 200; i++) {
			feed = s.get("/magicflu/service/s/" + space + "/fulltext?bq=" + query + "&start=0&limit=10");
			if (feed.contains("<totalCount>" + expected + "</totalCount>") && count(feed, "<entry>") == Math.min(expected, 10))
				return feed;
			Thread.sleep(100);
		}
		return feed;
	}

	static int count(String text, String part) {
		int n = 0;
		for (int i = text.indexOf(part); i > -1; i = text.indexOf(part, i + 1))
			n++;
		return n;
	}

	@Test
	public void indexesRecordsAsTheyAreAddedChangedAndDeleted() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = Forms.createSpace(admin, Forms.unique("ft"));
		String form = Forms.createForm(admin, space, Forms.unique("动物"), withSystemFields("name", "note"));
		String words = "/magicflu/service/s/" + space + "/forms/" + form + "/records/";
		String id = Forms.addRecord(admin, space, form, "name", "giraffe", "note", "tall animal");
		Forms.addRecord(admin, space, form, "name", "zebra", "note", "striped animal");

		String feed = search(admin, space, "giraffe", 1);
		assertTrue(feed, feed.contains("<id>" + id + "</id>") && feed.contains("<b>giraffe</b>"));
		assertEquals(2, count(search(admin, space, "animal", 2), "<entry>"));

		admin.put(words + id, Forms.recordXml(form, "name", "okapi", "note", "forest animal").replace("<entry>", "<entry><id>" + id + "</id>"));
		assertEquals(200, admin.status);
		assertTrue(search(admin, space, "okapi", 1).contains("<id>" + id + "</id>"));
		assertTrue(search(admin, space, "giraffe", 0).contains("<totalCount>0</totalCount>"));

		admin.delete(words + id);
		assertEquals(200, admin.status);
		assertTrue(search(admin, space, "okapi", 0).contains("<totalCount>0</totalCount>"));
		assertEquals(1, count(search(admin, space, "animal", 1), "<entry>"));
	}

	@Test
	public void findsWordsWrittenWithQuerySignsInAFormWhoseLabelHasAnAmpersand() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = Forms.createSpace(admin, Forms.unique("ftsign"));
		String form = Forms.createForm(admin, space, Forms.unique("R&D"), withSystemFields("note"));
		String id = Forms.addRecord(admin, space, form, "note", "meeting at 8:30");
		String feed = search(admin, space, URLEncoder.encode("8:30", "UTF-8"), 1);
		assertTrue(feed, feed.contains("<id>" + id + "</id>") && feed.contains("<formLabel>R&amp;D"));
	}

	@Test
	public void findsOnlyTheRecordsOfFormsTheUserMaySee() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = Forms.createSpace(admin, Forms.unique("ftacl"));
		String open = Forms.createForm(admin, space, Forms.unique("公开"), withSystemFields("text"));
		String closed = Forms.createForm(admin, space, Forms.unique("保密"), withSystemFields("text"));
		Forms.addRecord(admin, space, open, "text", "harbour lighthouse");
		Forms.addRecord(admin, space, closed, "text", "harbour warehouse");
		assertEquals(2, count(search(admin, space, "harbour", 2), "<entry>"));

		// 登录用户对保密表单没有权限
		String logon = Accounts.value(admin.get("/magicflu/service/s/" + space + "/authorities/feed?bq=(typeId,eq,5)"), "authId");
		admin.post("/magicflu/service/s/" + space + "/itemacls", "<entry><content type=\"xml\"><itemAcl><itemId>" + closed
				+ "</itemId><itemTypeId>2</itemTypeId><authorityId>" + logon + "</authorityId><acl>0000</acl></itemAcl></content></entry>",
				"text/xml");
		assertEquals(201, admin.status);
		String account = Accounts.unique("ft");
		Accounts.newUser(account, "检索者");
		Session user = Accounts.login(account, account);
		String feed = search(user, space, "harbour", 1);
		assertTrue(feed, feed.contains("<formId>" + open + "</formId>") && !feed.contains(closed));

		// 只在一个表单中检索；空的检索词没有结果
		feed = admin.get("/magicflu/service/s/" + space + "/fulltext?bq=harbour&formId=" + closed + "&start=0&limit=10");
		assertTrue(feed, feed.contains("<formId>" + closed + "</formId>") && !feed.contains(open));
		feed = admin.get("/magicflu/service/s/" + space + "/fulltext?bq=&start=0&limit=10");
		assertTrue(feed, feed.endsWith("<feed><totalCount>0</totalCount></feed>"));
	}
}
