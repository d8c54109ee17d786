package org.apache.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.form.Forms;
import com.ixsatec.platform.user.Accounts;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * 预编译的JSP页面：以真实的空间、表单和记录打开每个页面
 */
public class PagesTest {

	@Test
	public void everyPageAnswersWithTheValuesItPrints() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = Forms.createSpace(admin, Forms.unique("页面空间"));
		String label = Forms.unique("页面表单");
		String form = Forms.createForm(admin, space, label, "名称");
		String record = Forms.addRecord(admin, space, form, "名称", "第一条");
		String params = "?spaceId=" + space + "&formId=" + form + "&recordId=" + record + "&redirect=true";
		List<String> failures = new ArrayList<String>();
		for (String page : pages()) {
			String html = admin.get("/magicflu" + page + params);
			if (admin.status != 200 || (html.contains("Exception") && html.contains("Apache Tomcat")))
				failures.add(page + " " + admin.status);
		}
		assertTrue(failures.toString(), failures.isEmpty());
		assertTrue(admin.get("/magicflu/html/space/baseinfo.jsp" + params).contains(space));
		assertTrue(admin.get("/magicflu/html/form/editform.jsp" + params).contains(form));
		assertTrue(admin.get("/magicflu/html/form/viewRecord.jsp" + params).contains(record));
		assertTrue(admin.get("/magicflu/html/form/head.jsp" + params).contains("管理员"));
	}

	@Test
	public void aUserWithoutTheRightGetsTheFormPagesRefusal() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = Accounts.newSpace(Forms.unique("拒绝空间"));
		String form = Forms.createForm(admin, space, Forms.unique("拒绝表单"), "名称");
		String account = Accounts.unique("u");
		Accounts.newUser(account, account);
		Session user = Accounts.login(account, account);
		String html = user.get("/magicflu/html/form/editform.jsp?spaceId=" + space + "&formId=" + form);
		assertTrue(html, html.contains("alert(\"您无权修改该表单\")"));
		// 拒绝后不再输出页面
		html = user.get("/magicflu/html/form/designform.jsp?spaceId=" + space);
		assertTrue(html, html.contains("alert(\"您无权创建表单\")") && !html.contains("<html"));
	}

	private static List<String> pages() throws Exception {
		List<String> pages = new ArrayList<String>();
		String webXml = FileUtils.readFileToString(new File("src/main/webapp/WEB-INF/web.xml"), "UTF-8");
		Matcher m = Pattern.compile("<url-pattern>(/html/[^<]+\\.jsp)</url-pattern>").matcher(webXml);
		while (m.find())
			pages.add(m.group(1));
		assertEquals(34, pages.size());
		return pages;
	}
}
