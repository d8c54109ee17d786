package com.ixsatec.platform.ext.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.form.Forms;

import java.net.URLEncoder;

import org.junit.Test;

/**
 * 用户在表单上保存的自定义查询：保存、列出、计算其中的公式、用于查询记录、设为默认、检查公式、删除。
 */
public class CustomFilterTest {

	private static final String SPACE = RunningPlatform.DEFAULT_SPACE;

	private static String entry(String title, String filter) {
		return "<entry><title>" + title + "</title><content type=\"xml\"><customfilter><content><![CDATA[" + filter
				+ "]]></content></customfilter></content></entry>";
	}

	@Test
	public void savesListsAppliesAndDeletesACustomFilter() throws Exception {
		Session admin = RunningPlatform.admin();
		String form = Forms.createForm(admin, SPACE, Forms.unique("cf"), "kind", "price:number");
		Forms.addRecord(admin, SPACE, form, "kind", "a", "price", "1");
		Forms.addRecord(admin, SPACE, form, "kind", "a", "price", "5");
		Forms.addRecord(admin, SPACE, form, "kind", "b", "price", "9");
		String base = "/magicflu/service/s/customfilter/admin/" + form;

		String id = admin.post(base, entry("贵的a", "<filter type=\"and\"><item label=\"k\" fieldName=\"kind\" type=\"EQ\">a</item>"
				+ "<item label=\"p\" fieldName=\"price\" type=\"GE\">=1+1</item></filter>"), "text/xml; charset=UTF-8").trim();
		assertEquals(200, admin.status);
		String feed = admin.get(base + "/feed");
		assertTrue(feed, feed.contains("<title>贵的a</title>") && feed.contains(id));

		String evaluated = admin.get("/magicflu/service/s/customfilter/eval/admin/" + form + "/" + id);
		assertTrue(evaluated, evaluated.contains("expr=\"=1+1\"") && evaluated.contains("&gt;2&lt;/item&gt;"));

		String records = admin.get("/magicflu/service/s/" + SPACE + "/forms/" + form + "/records/feed?customFilterId=" + id);
		assertTrue(records, records.contains("<totalCount>1</totalCount>") && records.contains("<price value=\"5."));

		admin.put(base + "/" + id + "/defaulte", "");
		assertEquals(200, admin.status);
		assertTrue(admin.get(base + "/feed").contains("<defaulte>1</defaulte>"));

		String check = "/magicflu/service/s/customfilter/check/admin/" + form + "/price";
		assertEquals("", admin.post(check, "=MFUSER()", "text/plain; charset=UTF-8"));
		assertEquals("公式“LEFT(”不完整，此处应为字段、常量或函数", admin.post(check, "=LEFT(", "text/plain; charset=UTF-8"));

		admin.delete(base + "/" + id);
		assertEquals(200, admin.status);
		assertFalse(admin.get(base + "/feed").contains(id));
	}

	@Test
	public void checksAnAdvancedFilter() throws Exception {
		Session admin = RunningPlatform.admin();
		String form = Forms.createForm(admin, SPACE, Forms.unique("cfa"), "kind", "price:number");
		String base = "/magicflu/service/s/customfilter/checkadv/admin/" + form;
		String filter = entry("adv", "<filter adv=\"true\"><item label=\"好\" fieldName=\"price\" type=\"GT\">=ABS(-1)</item>"
				+ "<item label=\"坏\" fieldName=\"kind\" type=\"EQ\">=NOSUCH(1)</item></filter>");
		assertTrue(admin.post(base + "/" + URLEncoder.encode("好", "UTF-8"), filter, "text/xml; charset=UTF-8").contains("flag=\"success\""));
		String bad = admin.post(base + "/" + URLEncoder.encode("坏", "UTF-8"), filter, "text/xml; charset=UTF-8");
		assertTrue(bad, bad.contains("函数“NOSUCH”不存在"));
		assertTrue(admin.post(base, filter, "text/xml; charset=UTF-8").contains("flag=\"success\""));
	}
}
