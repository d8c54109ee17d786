package org.apache.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
		String baseinfo = admin.get("/magicflu/html/space/baseinfo.jsp" + params);
		// 脚本读写第一个“首页呈现方式”，网站类型也在其中
		assertTrue(baseinfo, baseinfo.contains(space) && baseinfo.split("id=\"homePageType\"")[1].contains("<option value=\"3\">"));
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

	@Test
	public void aUserWithoutTheRightGetsOnlyTheRefusal() throws Exception {
		Session admin = RunningPlatform.admin();
		String label = Forms.unique("私有空间");
		String space = Accounts.newSpace(label);
		String account = Accounts.unique("u");
		String userId = Accounts.newUser(account, account);
		Session user = Accounts.login(account, account);
		String main = "/magicflu/html/form/main.jsp?spaceId=" + space + "&redirect=true";
		// 空间成员得到整个页面；空间改为私有后只得到拒绝，管理员仍得到整个页面
		admin.call("POST", "/magicflu/service/s/" + space + "/users", ("<spaceuser><spaceId>" + space
				+ "</spaceId><members><member id=\"" + userId + "\"/></members></spaceuser>").getBytes("UTF-8"), "text/xml");
		String html = user.get(main);
		assertTrue(html, !html.contains("您无权访问该空间") && html.contains("<body"));
		admin.put("/magicflu/service/spaces/" + space, "<entry><id>" + space + "</id><content type=\"xml\"><workspace><label>"
				+ label + "</label><publick>1</publick></workspace></content></entry>");
		html = user.get(main);
		assertTrue(html, html.contains("alert('您无权访问该空间！')") && !html.contains("<body"));
		assertTrue(admin.get(main).contains("<body"));
		html = user.get("/magicflu/html/priviledge/authority.jsp?spaceId=" + space);
		assertTrue(html, html.contains("alert(\"您无权管理用户组\")") && !html.contains("<html"));
		html = user.get("/magicflu/html/priviledge/spaceUser.jsp?spaceId=" + space);
		assertTrue(html, html.contains("alert(\"您无权管理用户组\")") && !html.contains("<html"));
	}

	@Test
	public void pagesEscapeTheSpaceIdAndShowStoredTextAsText() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = Forms.createSpace(admin, Forms.unique("转义空间"));
		String html = admin.get("/magicflu/html/form/head.jsp?spaceId=" + space + "%27");
		assertTrue(html, html.contains(space + "\\u0027") && !html.contains(space + "'"));
		html = admin.get("/magicflu/html/priviledge/authority.jsp?spaceId=" + space + "%3Cb%3E");
		assertTrue(html, html.contains(space + "\\u003cb\\u003e") && !html.contains(space + "<b>"));
		// 空间名称、描述、快捷地址和用户名称由脚本作为文本显示
		assertTrue(admin.get("/magicflu/html/form/applist.jsp?spaceId=" + space).contains("$('#spaceName').text(document.title)"));
		assertTrue(admin.get("/magicflu/html/space/baseinfo.jsp?spaceId=" + space).contains("$('#shortcutv').text("));
		assertFalse(admin.get("/magicflu/html/priviledge/spaceUser.jsp?spaceId=" + space).contains("+ users[i].text +"));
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
