package com.ixsatec.platform.ext.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.form.Forms;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

/**
 * 导入数据文件（上传、后台导入、确认字段对应后继续、按关键字段更新）、从Excel粘贴、从存储区恢复数据。
 * 标准版每个表单导入的记录数受许可证限制（没有许可证时为0）：导入只存下第一行，随后拒绝；需要多条记录时由记录接口新建。
 */
public class ImportTest {

	static final String REFUSED = "该表单最多能创建0个记录，如需创建更多记录，请升级到企业版";

	/**
	 * 上传CSV文件导入表单（从表单页上传：转到存储区列表，存储区记下导入任务），确认字段对应后继续（给出更新方式），
	 * 返回结束时的进度。（不从表单页上传时，应答的状态码是任务号，如1001）
	 */
	static String importFile(Session admin, String space, String form, byte[] csv, String query, String goOn) throws Exception {
		return goOn(admin, space, upload(admin, space, form, csv, query), goOn);
	}

	/**
	 * 上传，返回导入任务
	 */
	static String upload(Session admin, String space, String form, byte[] csv, String query) throws Exception {
		String desc = Forms.unique("imp");
		Exchange.upload(admin, "/magicflu/service/s/" + space + "/import/data/" + form + "?formId=" + form
				+ "&fileType=1&startLine=1&formUpload=true&areaDesc=" + desc + query, "data.csv", csv);
		assertEquals(303, admin.status);
		assertTrue(admin.location, admin.location.endsWith("/magicflu/html/form/recordbackuplist.jsp?spaceId=" + space));
		return Exchange.taskOf(admin, space, desc);
	}

	static String goOn(Session admin, String space, String taskId, String goOn) throws Exception {
		String progress = "/magicflu/service/s/" + space + "/progress/" + taskId;
		long end = System.currentTimeMillis() + 90000;
		String state = admin.get(progress);
		while (!state.contains("<pause>1</pause>") && !state.contains("<corrupted>true</corrupted>") && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			state = admin.get(progress);
		}
		assertTrue(state, state.contains("<mappingResult>"));
		admin.call("PUT", progress + "?continue", goOn.getBytes("UTF-8"), "application/x-www-form-urlencoded");
		assertEquals(200, admin.status);
		return Exchange.waitFor(admin, progress);
	}

	static String records(Session admin, String space, String form) throws Exception {
		return admin.get("/magicflu/service/s/" + space + "/forms/" + form + "/records/feed?start=0&limit=100");
	}

	@Test
	public void importsAGbkCsvFileAndUpdatesTwoRowsByKey() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = Forms.createSpace(admin, Forms.unique("导入"));
		String form = Forms.createForm(admin, space, "成绩", "name", "score:number");
		String done = importFile(admin, space, form, "name,score\r\n张三,80\r\n李四,70\r\n\"王,五\",60\r\n".getBytes("GBK"), "",
				"insertNotExist=false");
		assertTrue(done, done.contains(REFUSED));
		String rows = records(admin, space, form);
		assertTrue(rows, rows.contains("<totalCount>1</totalCount>") && rows.contains(">张三<"));
		Forms.addRecord(admin, space, form, "name", "李四", "score", "70");
		Forms.addRecord(admin, space, form, "name", "王,五", "score", "60");

		done = importFile(admin, space, form, "name,score\n张三,85\n\"王,五\",65\n".getBytes("UTF-8"), "&updateCsv=true",
				"insertNotExist=false&updateType=0&updateField=name");
		assertTrue(done, done.contains("<successCounter>2</successCounter>"));
		rows = records(admin, space, form);
		assertTrue(rows, rows.contains("<totalCount>3</totalCount>"));
		assertTrue(rows, rows.contains("<name value=\"张三\">张三</name><score value=\"85.0000000000\">"));
		assertTrue(rows, rows.contains("<name value=\"李四\">李四</name><score value=\"70.0000000000\">"));
		assertTrue(rows, rows.contains("<score value=\"65.0000000000\">"));
	}

	@Test
	public void updatesByKeyARowWhoseUniqueValuesStayTheSame() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = Forms.createSpace(admin, Forms.unique("导入"));
		String form = Forms.createForm(admin, space, "员工", "name", Forms.field("code", "text", "unique", "true"),
				Forms.field("mail", "text", "unique", "true"), "score:number");
		Forms.addRecord(admin, space, form, "name", "张三", "code", "c1", "mail", "z@a.cn", "score", "80");
		String done = importFile(admin, space, form, "name,code,mail,score\n张三,c1,z@a.cn,85\n".getBytes("UTF-8"), "&updateCsv=true",
				"insertNotExist=false&updateType=0&updateField=name");
		assertTrue(done, done.contains("<successCounter>1</successCounter>"));
		assertTrue(records(admin, space, form).contains("<score value=\"85.0000000000\">"));
	}

	@Test
	public void theProgressStaysWellFormedWhenTheFileHoldsAnAmpersand() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = Forms.createSpace(admin, Forms.unique("导入"));
		String form = Forms.createForm(admin, space, "成绩", "name", "score:number");
		String task = upload(admin, space, form, "name,score,R&D\n郑一,a&b,1\n".getBytes("UTF-8"), "");
		String progress = "/magicflu/service/s/" + space + "/progress/" + task;
		long end = System.currentTimeMillis() + 90000;
		String state = admin.get(progress);
		while (!state.contains("<pause>1</pause>") && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			state = admin.get(progress);
		}
		// 未对应的列“R&D”列在字段对应结果中
		assertTrue(state, parses(state) && state.contains("<sourceField>R&amp;D</sourceField>"));
		String done = goOn(admin, space, task, "insertNotExist=false");
		assertTrue(done, parses(done) && done.contains("输入值 \"a&amp;b\" 不是合法的数值"));
	}

	private static boolean parses(String xml) {
		try {
			DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@Test
	public void logsTheMalformedRowAndImportsTheRest() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = Forms.createSpace(admin, Forms.unique("导入"));
		String form = Forms.createForm(admin, space, "成绩", "name", "score:number");
		String done = importFile(admin, space, form, "name,score\n赵六,abc\n钱七,90\n".getBytes("UTF-8"), "", "insertNotExist=false");
		assertTrue(done, done.contains("行号: 2, 第 2 列，输入值 \"abc\" 不是合法的数值"));
		assertTrue(done, done.contains(REFUSED));
		String rows = records(admin, space, form);
		assertTrue(rows, rows.contains("<totalCount>1</totalCount>") && rows.contains(">钱七<"));
	}

	@Test
	public void cancelsAnImportWaitingForTheFieldMapping() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = Forms.createSpace(admin, Forms.unique("导入"));
		String form = Forms.createForm(admin, space, "成绩", "name", "score:number");
		String task = upload(admin, space, form, "name,score\n吴十,1\n".getBytes("UTF-8"), "");
		String progress = "/magicflu/service/s/" + space + "/progress/" + task;
		long end = System.currentTimeMillis() + 90000;
		while (!admin.get(progress).contains("<pause>1</pause>") && System.currentTimeMillis() < end)
			Thread.sleep(100);
		admin.call("PUT", progress + "?cancel", new byte[0], "application/x-www-form-urlencoded");
		assertEquals(200, admin.status);
		String done = Exchange.waitFor(admin, progress);
		assertTrue(done, done.contains("<corrupted>true</corrupted>"));
		assertTrue(records(admin, space, form).contains("<totalCount>0</totalCount>"));
		String areas = admin.get("/magicflu/service/s/" + space + "/storage/feed?start=0&limit=100");
		assertEquals("100", Exchange.value(areas, "<importStatus>([^<]+)</importStatus>(?:(?!</entry>).)*<lastLog>" + task));
	}

	@Test
	public void theStandardEditionRefusesImportsPastItsRecordLimit() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = Forms.createSpace(admin, Forms.unique("导入"));
		String form = Forms.createForm(admin, space, "成绩", "name", "score:number");
		String done = importFile(admin, space, form, "name,score\n孙八,1\n周九,2\n".getBytes("UTF-8"), "", "insertNotExist=false");
		assertTrue(done, done.contains("<corrupted>true</corrupted>") && done.contains(REFUSED));
		String rows = records(admin, space, form);
		assertTrue(rows, rows.contains("<totalCount>1</totalCount>") && rows.contains(">孙八<"));
	}

	@Test
	public void keepsPastedRowsApartWhenTheLastCellHoldsAQuote() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = Forms.createSpace(admin, Forms.unique("粘贴"));
		String form = Forms.createForm(admin, space, "零件", "name", "size");
		String answer = admin.post("/magicflu/service/s/" + space + "/import/data/excel/" + form + "?" + URLEncoder.encode("请输入描述", "UTF-8"),
				"csvcontent=" + URLEncoder.encode("name\tsize\n螺钉\t5\"\n螺母\t6\"\n", "UTF-8"), "application/x-www-form-urlencoded");
		assertEquals(200, admin.status);
		goOn(admin, space, Exchange.value(answer, "taskId=([^&]+)"), "insertNotExist=false");
		String rows = records(admin, space, form);
		assertTrue(rows, rows.contains(">螺钉<") && rows.contains(">5&quot;<"));
	}

	@Test
	public void importsRowsPastedFromExcel() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = Forms.createSpace(admin, Forms.unique("粘贴"));
		String form = Forms.createForm(admin, space, "联系人", "name", "phone");
		String answer = admin.post("/magicflu/service/s/" + space + "/import/data/excel/" + form + "?" + URLEncoder.encode("请输入描述", "UTF-8"),
				"csvcontent=" + URLEncoder.encode("name\tphone\n褚二\t\"021\"\"2\"\"\"\n陈一\t010-1\n", "UTF-8"),
				"application/x-www-form-urlencoded");
		assertEquals(200, admin.status);
		assertTrue(answer, answer.startsWith("/magicflu/html/import/importprogress.jsp?spaceId=" + space + "&taskId="));
		String done = goOn(admin, space, Exchange.value(answer, "taskId=([^&]+)"), "insertNotExist=false");
		assertTrue(done, done.contains(REFUSED));
		String rows = records(admin, space, form);
		assertTrue(rows, rows.contains("<totalCount>1</totalCount>") && rows.contains(">褚二<") && rows.contains(">021&quot;2&quot;<"));
		String areas = admin.get("/magicflu/service/s/" + space + "/storage/feed?start=0&limit=10");
		assertTrue(areas, areas.contains("<desc>联系人_"));
	}

	@Test
	public void restoresDataFromAStorageAreaIntoAForm() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = Forms.createSpace(admin, Forms.unique("存储区"));
		String from = Forms.createForm(admin, space, "旧表", "name", "city");
		String to = Forms.createForm(admin, space, "新表", "name", "city");
		Forms.addRecord(admin, space, from, "name", "甲", "city", "北京");
		Forms.addRecord(admin, space, from, "name", "乙", "city", "上海");
		String desc = Forms.unique("area");
		admin.get("/magicflu/service/s/" + space + "/export/forms/" + from + "/data?exportType=1&allColumns=1&storageDesc=" + desc);
		Exchange.waitFor(admin, "/magicflu/service/s/" + space + "/eprogress/" + Exchange.value(admin.location, "taskId=([^&]+)"));
		String areas = admin.get("/magicflu/service/s/" + space + "/storage/feed?start=0&limit=50");
		String area = Exchange.value(areas, "<id>([^<]+)</id>(?:(?!</entry>).)*<desc>" + desc + "</desc>");

		admin.post("/magicflu/service/s/" + space + "/import/data/area", "areaId=" + area + "&formId=" + to, "application/x-www-form-urlencoded");
		assertEquals(303, admin.status);
		assertTrue(admin.location, admin.location.contains("/magicflu/html/import/importprogress.jsp?spaceId=" + space));
		String done = goOn(admin, space, Exchange.value(admin.location, "taskId=([^&]+)"), "insertNotExist=false");
		assertTrue(done, done.contains(REFUSED));
		String rows = records(admin, space, to);
		assertTrue(rows, rows.contains("<totalCount>1</totalCount>") && rows.contains(">北京<"));

		// 此版本不能由存储区中的多表单MFD直接建表单
		admin.post("/magicflu/service/s/" + space + "/export/mfd/multiple", "formIds=" + from + "&formlabel=pkg",
				"application/x-www-form-urlencoded");
		String pkg = Exchange.waitFor(admin, "/magicflu/service/s/" + space + "/eprogress/" + Exchange.value(admin.location, "taskId=([^&]+)"));
		assertTrue(pkg, pkg.contains("<status>数据导出完毕</status>"));
		areas = admin.get("/magicflu/service/s/" + space + "/storage/feed?start=0&limit=50");
		String mfd = Exchange.value(areas, "<id>([^<]+)</id>(?:(?!</entry>).)*<desc>pkg_");
		admin.post("/magicflu/service/s/" + space + "/import/data/area", "areaId=" + mfd + "&formLabel=x", "application/x-www-form-urlencoded");
		assertEquals(303, admin.status);
		assertTrue(admin.location, URLDecoder.decode(admin.location, "UTF-8").contains("error=此版本不能直接导入MFD"));
	}
}
