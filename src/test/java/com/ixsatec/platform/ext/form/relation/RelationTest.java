package com.ixsatec.platform.ext.form.relation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.form.Forms;

import org.junit.Test;

/**
 * 字段的唯一性、关系信息、能否删除，以及多对多关系
 */
public class RelationTest {

	private static final String SPACE = RunningPlatform.DEFAULT_SPACE;

	private static final String BASE = "/magicflu/service/s/" + SPACE;

	@Test
	public void checksUniquenessRelationsAndManyToMany() throws Exception {
		Session admin = RunningPlatform.admin();
		String people = Forms.createForm(admin, SPACE, Forms.unique("people"), Forms.field("name", "text", "unique", "true"), "city");
		String ann = Forms.addRecord(admin, SPACE, people, "name", "Ann", "city", "Rome");
		Forms.addRecord(admin, SPACE, people, "name", "Ben", "city", "Rome");
		String ordersLabel = Forms.unique("orders");
		String orders = Forms.createForm(admin, SPACE, ordersLabel, "item",
				Forms.field("person", "reference", "sourceFormId", people, "sourceFieldName", "name", "sourceFieldType", "text", "dependOn", "person"));
		String pen = Forms.addRecord(admin, SPACE, orders, "item", "pen", "person", ann);
		assertTrue(admin.get(BASE + "/forms/" + orders + "/records/" + pen).contains("display=\"Ann\">Ann</person>"));

		String fields = BASE + "/relation/forms/" + people + "/fields/";
		assertEquals("true", admin.get(fields + "name?isRealUnique").trim());
		assertEquals("false", admin.get(fields + "city?isRealUnique").trim());
		String info = admin.get(fields + "name?relationInfo");
		assertTrue(info, info.contains("formId=\"" + orders + "\"") && info.contains("fieldName=\"person\""));
		assertEquals(ordersLabel, admin.get(fields + "name?canDelete").trim());
		assertEquals("", admin.get(fields + "city?canDelete").trim());

		// 多对多：建立关系后可以按对方表单的字段查询，删除关系后查不到
		admin.put(BASE + "/forms/" + people + "/partial/fields/bought", Forms.field("bought", "manytomany", "sourceFormId", orders));
		String relation = "<relation><record formId=\"" + people + "\" id=\"" + ann + "\"/><record formId=\"" + orders + "\" id=\"" + pen
				+ "\"/></relation>";
		admin.post(BASE + "/relation/manytomany", relation, "text/xml");
		assertEquals(200, admin.status);
		admin.post(BASE + "/relation/manytomany", relation, "text/xml");
		String query = BASE + "/forms/" + people + "/records/feed?bq=bought-item(eq):pen";
		String found = admin.get(query);
		assertTrue(found, found.contains("<totalCount>1</totalCount>") && found.contains(">Ann</name>"));
		admin.put(BASE + "/relation/manytomany", relation);
		assertEquals(200, admin.status);
		assertTrue(admin.get(query).contains("<totalCount>0</totalCount>"));
	}

	@Test
	public void aReferenceWithoutDependOnIsKeptByItsForeignKey() throws Exception {
		Session admin = RunningPlatform.admin();
		String people = Forms.createForm(admin, SPACE, Forms.unique("people"), "name");
		String ann = Forms.addRecord(admin, SPACE, people, "name", "Ann");
		String orders = Forms.createForm(admin, SPACE, Forms.unique("orders"), "item");
		// 没有dependOn的引用字段即主引用字段
		admin.put(BASE + "/forms/" + orders + "/partial/fields/person",
				Forms.field("person", "reference", "sourceFormId", people, "sourceFieldName", "name", "sourceFieldType", "text"));
		Forms.addRecord(admin, SPACE, orders, "item", "pen", "person", ann);
		String found = admin.get(BASE + "/forms/" + orders + "/records/feed?bq=person(eq):Ann");
		assertTrue(found, found.contains("<totalCount>1</totalCount>") && found.contains("value=\"Ann\">Ann</person>"));

		// 被引用的记录不能删除，也不能引用不存在的记录
		String refused = admin.delete(BASE + "/forms/" + people + "/records/" + ann);
		assertTrue(refused, refused.contains("的字段\"person\"引用，不能删除"));
		assertTrue(admin.get(BASE + "/forms/" + people + "/records/feed").contains("<totalCount>1</totalCount>"));
		admin.post(BASE + "/forms/" + orders + "/records", Forms.recordXml(orders, "item", "ink", "person", "77"), "text/xml");
		assertEquals(500, admin.status);
	}
}
