package com.ixsatec.platform.ext.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.form.relation.record.QueryRecordSqlBuilder;
import com.ixsatec.platform.ext.form.relation.record.RecordFilter;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

/**
 * 记录查询：bq条件、排序、分页，JSON结果，选项是否被使用；bq的解析
 */
public class RecordQueryTest {

	@Test
	public void filtersSortsAndPagesRecords() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = RunningPlatform.DEFAULT_SPACE;
		String formId = Forms.createForm(admin, space, Forms.unique("query"), "name", "age:number", "born:date");
		String[][] people = { { "Ann", "31", "1990-01-05" }, { "Bob", "17", "2005-03-01" }, { "Cid", "45", "1978-11-30" },
				{ "Dee", "31", "1991-07-07" }, { "O'Hara", "60", "1960-02-02" } };
		for (String[] p : people)
			Forms.addRecord(admin, space, formId, "name", p[0], "age", p[1], "born", p[2]);
		String feed = "/magicflu/service/s/" + space + "/forms/" + formId + "/records/feed";

		assertEquals("[O'Hara, Cid, Ann, Dee]", names(admin.get(feed + "?bq=age(gt):18%26%26age(orderby):desc%26%26name(orderby):asc")));
		String page = admin.get(feed + "?start=1&limit=2&bq=name(orderby):desc");
		assertTrue(page, page.contains("<totalCount>5</totalCount>"));
		assertEquals("[Dee, Cid]", names(page));
		assertEquals("[Bob, Dee]", names(admin.get(feed + "?bq=born(between):1991-01-01,2010-01-01")));
		assertEquals("[Ann, Bob]", names(admin.get(feed + "?bq=name(eq):Ann%7C%7Cname(eq):Bob")));
		assertEquals("[O'Hara]", names(admin.get(feed + "?bq=name(eq):_" + new String(Base64.encodeBase64("O'Hara".getBytes("UTF-8"))))));
		assertEquals("[Ann, Bob, Cid, Dee]", names(admin.get(feed + "?bq=name(notlike):Hara")));
		String json = admin.get("/magicflu/service/s/json/" + space + "/forms/" + formId + "/records/feed?start=0&limit=1&bq=age(eq):17");
		assertTrue(json, json.contains("\"totalCount\":1") && json.contains("\"name\":\"Bob\""));
		// 某个值是否已被记录使用
		String state = "/magicflu/service/s/" + space + "/forms/" + formId + "?fieldName=age&fieldType=number&optionId=";
		assertEquals("true", admin.get(state + "45").trim());
		assertEquals("false", admin.get(state + "46").trim());
		admin.get(feed + "?bq=nosuchfield(eq):1");
		assertEquals(500, admin.status);
	}

	@Test
	public void tellsWhetherAnOptionOrATreeNodeIsInUse() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = RunningPlatform.DEFAULT_SPACE;
		String size = "<field name=\"size\" label=\"size\" type=\"dropdown_list\" inlist=\"true\"><options>"
				+ "<option id=\"1\" value=\"S\"/><option id=\"2\" value=\"M\"/><option id=\"3\" value=\"L\"/></options></field>";
		// 树的编码：每个节点为 节点ID,节点值,层次编码,展开
		String place = "<field name=\"place\" label=\"place\" type=\"tree\" inlist=\"true\"><tree><coding><![CDATA["
				+ "0,place,0,0,1,Asia,0-1,0,2,China,0-1-2,0,3,Europe,0-3,0]]></coding></tree></field>";
		String formId = Forms.createForm(admin, space, Forms.unique("states"), "name", size, place);
		Forms.addRecord(admin, space, formId, "name", "a", "size", "M", "place", "/Asia/China");
		String form = "/magicflu/service/s/" + space + "/forms/" + formId;
		assertEquals("true", admin.get(form + "?fieldName=size&fieldType=dropdown_list&optionId=2").trim());
		assertEquals("false", admin.get(form + "?fieldName=size&fieldType=dropdown_list&optionId=3").trim());
		assertEquals("true", admin.get(form + "/tree?fieldName=place&nodeId=1").trim());
		assertEquals("false", admin.get(form + "/tree?fieldName=place&nodeId=3").trim());
		String found = admin.get(form + "/records/feed?bq=place(subtree):1");
		assertTrue(found, found.contains("<totalCount>1</totalCount>") && found.contains("<place value=\"2\">"));
		// 日历、树形视图的页面
		admin.get("/magicflu/html/form/recordsfortree.jsp?spaceId=" + space + "&formId=" + formId);
		assertEquals(200, admin.status);
		admin.get("/magicflu/html/form/recordsfordate.jsp?spaceId=" + space + "&formId=" + formId);
		assertEquals(200, admin.status);
	}

	@Test
	public void parsesConditionsConnectorsAndOrdering() {
		List<RecordFilter> filters = QueryRecordSqlBuilder.parse("name(eq):abc||!age(gt):18&&(orderby):&&born(orderby):desc");
		assertEquals(3, filters.size());
		assertEquals("name(eq):abc", filters.get(0).toString());
		assertTrue(filters.get(1).isOr());
		assertTrue(filters.get(1).isNot());
		assertEquals("age", filters.get(1).getFieldName());
		assertEquals("18", filters.get(1).getFieldValue());
		assertTrue(filters.get(2).isOrderby());
		assertFalse(filters.get(2).isOr());
		assertEquals("desc", filters.get(2).getFieldValue());
		assertEquals(0, QueryRecordSqlBuilder.parse("(label,eq,x)").size());
		assertEquals(2, QueryRecordSqlBuilder.parse("d(between):2009-5-1,2009-5-31&&t(in):3,5,7").size());
	}

	private static String names(String feed) {
		StringBuilder sb = new StringBuilder();
		Matcher m = Pattern.compile("<name value=\"([^\"]*)\"").matcher(feed);
		while (m.find())
			sb.append(sb.length() == 0 ? "" : ", ").append(m.group(1).replace("&apos;", "'"));
		return "[" + sb + "]";
	}
}
