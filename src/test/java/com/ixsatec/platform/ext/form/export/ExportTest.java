package com.ixsatec.platform.ext.form.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.exchange.Exchange;
import com.ixsatec.platform.ext.form.Forms;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import org.junit.Test;

/**
 * 导出记录到Excel（CSV），后台导出CSV、ZIP数据文件（MFD和表单定义的导出是此版本拒绝的）
 */
public class ExportTest {

	@Test
	public void exportsTheQueriedRecordsForExcel() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = Forms.createSpace(admin, Forms.unique("导出"));
		String form = Forms.createForm(admin, space, "员工", "name", "age:number");
		Forms.addRecord(admin, space, form, "name", "张三", "age", "30");
		Forms.addRecord(admin, space, form, "name", "李四", "age", "40");
		String csv = admin.get("/magicflu/service/s/" + space + "/export/forms/" + form + "/records");
		assertEquals(200, admin.status);
		assertTrue(admin.contentType, admin.contentType.startsWith("application/force-download"));
		String[] lines = csv.split("\n");
		assertTrue(csv, lines[0].startsWith("\"员工\",\"导出时间:\""));
		assertEquals("\"序号\",\"name\",\"age\",\"创建时间\",\"更新时间\",\"创建人\",\"创建人ID\",\"更新人\",\"更新人ID\"", lines[2]);
		assertEquals(5, lines.length);
		assertTrue(csv, lines[3].contains("\"张三\",\"30.00\"") && lines[4].contains("\"李四\",\"40.00\""));

		String only = admin.get("/magicflu/service/s/" + space + "/export/forms/" + form + "/records?bq="
				+ URLEncoder.encode("name(eq):李四", "UTF-8"));
		assertEquals(4, only.split("\n").length);
		assertTrue(only, only.contains("\"李四\"") && !only.contains("\"张三\""));
	}

	/**
	 * 后台导出，等导出完成，返回存储区中的文件
	 */
	private static byte[] export(Session admin, String space, String form, String type, String desc) throws Exception {
		admin.get("/magicflu/service/s/" + space + "/export/forms/" + form + "/data?exportType=" + type + "&allColumns=1&storageDesc=" + desc);
		assertEquals(303, admin.status);
		assertTrue(admin.location, admin.location.contains("/magicflu/html/import/exportprogress.jsp?spaceId=" + space));
		String taskId = Exchange.value(admin.location, "taskId=([^&]+)");
		String progress = Exchange.waitFor(admin, "/magicflu/service/s/" + space + "/eprogress/" + taskId);
		assertTrue(progress, progress.contains("<status>数据导出完毕</status>") && progress.contains("<successCounter>2</successCounter>"));
		String areas = admin.get("/magicflu/service/s/" + space + "/storage/feed?start=0&limit=50");
		String area = Exchange.value(areas, "<id>([^<]+)</id>(?:(?!</entry>).)*<desc>" + desc + "</desc>");
		assertTrue(areas, area != null);
		admin.get("/magicflu/service/s/" + space + "/storage/" + area);
		assertEquals(200, admin.status);
		return admin.bytes;
	}

	@Test
	public void exportsDataFilesAsCsvAndZipButNotMfd() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = Forms.createSpace(admin, Forms.unique("导出"));
		String form = Forms.createForm(admin, space, "客户", "name", "city");
		Forms.addRecord(admin, space, form, "name", "甲", "city", "北京");
		Forms.addRecord(admin, space, form, "name", "乙", "city", "上海");

		String csv = new String(export(admin, space, form, "1", "csvfile"), "UTF-8");
		assertTrue(csv, csv.startsWith("\"客户\",\"导出时间："));
		assertTrue(csv, csv.contains("\"name\",\"city\"\r\n\"甲\",\"北京\"\r\n\"乙\",\"上海\""));

		Map<String, byte[]> zip = Exchange.entries(export(admin, space, form, "2", "zipfile"), 0);
		assertEquals("[data.csv]", zip.keySet().toString());
		assertEquals(csv.substring(csv.indexOf('\n')), new String(zip.get("data.csv"), "UTF-8").substring(csv.indexOf('\n')));

		admin.get("/magicflu/service/s/" + space + "/export/forms/" + form + "/data?exportType=0&storageDesc=mfd");
		assertEquals(303, admin.status);
		assertTrue(admin.location, URLDecoder.decode(admin.location, "UTF-8").contains("error=此版本不能直接导出MFD"));
	}

	@Test
	public void refusesToExportOrImportFormDefinitionsDirectly() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = Forms.createSpace(admin, Forms.unique("模板"));
		String form = Forms.createForm(admin, space, "模板表单", "name");
		String answer = admin.get("/magicflu/service/s/" + space + "/export/forms/" + form + "?mft");
		assertEquals(500, admin.status);
		assertTrue(answer, answer.contains("此版本不能直接导出表单定义"));
		// 上传模板（导入表单定义）由同一资源拒绝
		admin.post("/magicflu/service/s/" + space + "/import/forms/form", "x=1", "application/x-www-form-urlencoded");
		assertEquals(500, admin.status);
	}
}
