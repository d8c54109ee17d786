package com.ixsatec.platform.ext.form.report;

import static com.ixsatec.platform.ext.form.trigger.FormTemplate.enc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;

import org.junit.Test;

/**
 * 报表公式的配置检查：赋值、数据源过滤、执行条件、消息公式的语法和名字
 */
public class ReportCheckTest {

	static final String S = RunningPlatform.DEFAULT_SPACE;

	private static String check(Session s, String xml, String path) throws Exception {
		String answer = s.post("/magicflu/service/s/" + S + "/report/source/check/" + enc("r1,合计") + path, xml, "text/xml; charset=UTF-8");
		assertEquals(answer, 200, s.status);
		return answer;
	}

	@Test
	public void checksAGoodAndABrokenReportFormula() throws Exception {
		Session admin = RunningPlatform.admin();
		String summary = ReportRunTest.importSales(admin, "").get("summary");
		String xml = admin.get("/magicflu/service/s/" + S + "/forms/" + summary);
		String good = "<info flag=\"success\">";
		assertTrue(check(admin, xml, "/assignment/total").contains(good));
		String answer = check(admin, xml.replace(">源.数量<", ">源.金额<"), "/assignment/total");
		assertTrue(answer, answer.contains("flag=\"fail\"") && answer.contains("“源.金额”不存在"));
		answer = check(admin, xml.replace(">源.数量<", ">源.数量+<"), "/assignment/total");
		assertTrue(answer, answer.contains("不完整"));

		String source = xml.substring(xml.indexOf("<source formId=\"") + 16);
		source = source.substring(0, source.indexOf('"'));
		assertTrue(check(admin, xml, "/source/" + source + "/" + enc("有数量")).contains(good));
		answer = check(admin, xml.replace("type=\"GT\">0<", "type=\"GT\">0+<"), "/source/" + source + "/" + enc("有数量"));
		assertTrue(answer, answer.contains("flag=\"fail\""));

		assertTrue(check(admin, xml, "/condition/main").contains(good));
		answer = check(admin, xml.replace("1&lt;2", "1&lt;"), "/condition/main");
		assertTrue(answer, answer.contains("flag=\"fail\""));

		assertTrue(check(admin, xml, "/message/content/main").contains(good));
		answer = check(admin, xml.replace("\"已汇总\"", "已汇总"), "/message/content/main");
		assertTrue(answer, answer.contains("“已汇总”不存在"));
	}
}
