package com.ixsatec.platform.ext.exchange.importe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.exchange.CSVDataSource;
import com.ixsatec.platform.ext.exchange.CSVFormGen;
import com.ixsatec.platform.ext.form.Forms;

import java.io.ByteArrayInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * 由CSV文件新建表单：分析CSV、提交表单定义、建表单并导入数据；字段类型的推断
 */
public class CreateFormWithCSVTest {

	private static final String SPACE = RunningPlatform.DEFAULT_SPACE;

	private static final String BASE = "/magicflu/service/s/" + SPACE;

	@Test
	public void createsAFormFromACsvFileAndImportsItsRows() throws Exception {
		Session admin = RunningPlatform.admin();
		// 从Excel粘贴的内容以制表符分隔
		String select = admin.post(BASE + "/import/csvdata", "name\tage\tborn\nAlice\t30\t2001-02-03\nBob\t41\t1990-12-01\n", "text/csv");
		assertEquals(200, admin.status);
		assertTrue(select, select.startsWith("/magicflu/html/form/importdatacsvselect.jsp?spaceId=" + SPACE + "&csvId="));
		String csvId = find(select, "csvId=([^&]+)");

		String label = Forms.unique("csv");
		String form = "<entry><label>" + label + "</label><content><form label=\"" + label + "\"><fields>"
				+ Forms.field("name", "text") + Forms.field("age", "number") + Forms.field("born", "date") + "</fields></form></content></entry>";
		String create = admin.post(BASE + "/import/csvdata/form?csvId=" + csvId, form, "text/xml").trim();
		assertEquals(200, admin.status);
		assertTrue(create, create.startsWith(BASE + "/import/csv/") && create.endsWith("/" + csvId + "?force=false"));
		admin.get(create);
		assertEquals(303, admin.status);
		String taskId = find(admin.location, "taskId=(\\d+)");
		String progress = null;
		for (int i = 0; i < 300; i++) {
			progress = admin.get(BASE + "/progress/" + taskId);
			if (progress.contains("<finished>true</finished>") || progress.contains("<corrupted>true</corrupted>"))
				break;
			Thread.sleep(100);
		}
		String formId = find(progress, "<formId>([^<]+)</formId>");
		assertNotNull(progress, formId);

		String feed = admin.get(BASE + "/forms/feed?bq=(label,eq," + label + ")");
		assertTrue(feed, feed.contains("<id>" + formId + "</id>") && feed.contains("name=\"born\" type=\"date\""));
		// 第一行数据已导入（未授权的标准版每个表单的记录数受许可证容量限制）
		String records = admin.get(BASE + "/forms/" + formId + "/records/feed?bq=name(eq):Alice");
		assertTrue(records, records.contains("<totalCount>1</totalCount>") && records.contains("<born value=\"2001-02-03\">"));
		// 上传的CSV留在存储区中
		assertTrue(admin.get(BASE + "/storage/feed?start=0&limit=-1").contains("<formId>" + formId + "</formId>"));
	}

	@Test
	public void refusesACsvWithoutAHeaderAndRenamesATakenLabel() throws Exception {
		Session admin = RunningPlatform.admin();
		String empty = admin.post(BASE + "/import/csvdata", "", "text/csv");
		assertEquals(500, admin.status);
		assertTrue(empty, empty.contains("本系统只支持基本样式的Excel"));

		String label = Forms.unique("same");
		String first = Forms.createForm(admin, SPACE, label, "title");
		String second = Forms.createForm(admin, SPACE, label, "title");
		assertTrue(admin.get(BASE + "/forms/" + first).contains("<label>" + label + "</label>"));
		assertTrue(admin.get(BASE + "/forms/" + second).contains("<label>" + label + "1</label>"));
	}

	@Test
	public void infersFieldTypesFromTheColumnValues() throws Exception {
		String csv = "t,n,d,u,m,tree,mixed,blank\n"
				+ "abc,1.5,2001-02-03,http://a.example,a text that is longer than thirty characters,a/b,1,\n"
				+ "de,-2,1999-12-31,https://b.example,x,a/c,zz,\n";
		CSVDataSource ds = new CSVDataSource(new ByteArrayInputStream(csv.getBytes("UTF-8")));
		ds.setEncoding("UTF-8");
		ds.setStartLine(1);
		CSVFormGen gen = new CSVFormGen(ds, "", "");
		gen.process();
		String out = gen.buildStringOut();
		assertEquals("text", type(out, "t"));
		assertEquals("number", type(out, "n"));
		assertEquals("date", type(out, "d"));
		assertEquals("webpage", type(out, "u"));
		assertEquals("multiline_text", type(out, "m"));
		assertEquals("tree", type(out, "tree"));
		assertEquals("text", type(out, "mixed"));
		assertEquals("text", type(out, "blank"));
		assertTrue(out, out.contains("<itemvalue value ='abc'/>"));
	}

	private static String type(String itemlist, String column) {
		return find(itemlist, "<item type='([^']+)' value='" + column + "'>");
	}

	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text == null ? "" : text);
		return m.find() ? m.group(1) : null;
	}
}
