package com.ixsatec.platform.ext.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.form.Forms;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * 应用（一组表单的导航树）：新建、列出、修改、导出为工具、导入到另一个空间、删除
 */
public class AppTest {

	static String app(String space, String label, String defaultFormId, String... formIds) {
		StringBuilder tree = new StringBuilder("&lt;tree&gt;");
		for (String f : formIds)
			tree.append("&lt;node formId=\"").append(f).append("\"/&gt;");
		return "<entry><content type=\"xml\"><app><label>" + label + "</label><desc>两个表单</desc><defaulte>0</defaulte><spaceId>" + space
				+ "</spaceId><defaultFormId>" + defaultFormId + "</defaultFormId><content>" + tree + "&lt;/tree&gt;</content></app></content></entry>";
	}

	@Test
	public void createsListsExportsAndImportsAnAppOfTwoForms() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = Forms.createSpace(admin, Forms.unique("app"));
		String orders = Forms.createForm(admin, space, "订单", "customer");
		String goods = Forms.createForm(admin, space, "商品", "name");
		String apps = "/magicflu/service/s/" + space + "/apps";
		String label = Forms.unique("进销存");
		String id = admin.post(apps, app(space, label, orders, orders, goods), "text/xml; charset=UTF-8").trim();
		assertEquals(201, admin.status);
		String feed = admin.get(apps + "/feed?start=0&limit=-1");
		assertTrue(feed, feed.contains("<label>" + label + "</label>") && feed.contains("<totalCount>1</totalCount>"));

		admin.put(apps + "/" + id, app(space, label + "2", goods, orders, goods).replace("<entry>", "<entry><id>" + id + "</id>"));
		assertEquals(200, admin.status);
		assertTrue(admin.get(apps + "/" + id).contains("<defaultFormId>" + goods + "</defaultFormId>"));
		// 不带defaulte的修改也能保存
		admin.put(apps + "/" + id, app(space, label + "3", goods, orders, goods).replace("<entry>", "<entry><id>" + id + "</id>").replace("<defaulte>0</defaulte>", ""));
		assertEquals(200, admin.status);
		assertTrue(admin.get(apps + "/" + id).contains("<label>" + label + "3</label>"));

		// 导出为工具，再把工具导入另一个空间：表单和应用都建在那里，应用指向新表单
		String toolLabel = Forms.unique("应用包");
		assertEquals("导出成功", admin.get(apps + "/export/" + id + "?applabel=" + URLEncoder.encode(toolLabel, "UTF-8") + "&appdesc=d"));
		Matcher m = Pattern.compile("<id>([^<]+)</id><label>" + toolLabel + "</label>").matcher(
				admin.get("/magicflu/service/s/" + space + "/tools/feed?start=0&limit=-1"));
		assertTrue(m.find());
		String other = Forms.createSpace(admin, Forms.unique("app2"));
		String task = admin.post("/magicflu/service/s/" + other + "/import/forms/tool/" + m.group(1), "", "text/xml").trim();
		String progress = null;
		for (int i = 0; i < 300 && (progress == null || !progress.contains("<finished>true</finished>")); i++) {
			Thread.sleep(100);
			progress = admin.get("/magicflu/service/s/" + other + "/import/forms/progress/" + task + "?status");
		}
		assertTrue(progress, progress.contains("共导入表单：2 个"));
		String imported = admin.get("/magicflu/service/s/" + other + "/apps/feed?start=0&limit=-1");
		assertTrue(imported, imported.contains("<label>" + toolLabel + "</label>"));
		String forms = admin.get("/magicflu/service/s/" + other + "/forms/feed?start=0&limit=-1");
		m = Pattern.compile("<id>([^<]+)</id><title>商品</title>").matcher(forms);
		assertTrue(forms, m.find());
		assertTrue(imported, imported.contains("<defaultFormId>" + m.group(1) + "</defaultFormId>")
				&& imported.contains("formId=\"" + m.group(1) + "\""));

		admin.delete(apps + "/" + id);
		assertEquals(200, admin.status);
		assertTrue(admin.get(apps + "/feed?start=0&limit=-1").contains("<totalCount>0</totalCount>"));
		// 导入的应用也删掉（从应用商店安装时，没有装上的空间会去改任一空间中的应用，见ImportDataFromAppStore）
		m = Pattern.compile("<id>([^<]+)</id>").matcher(imported);
		assertTrue(m.find());
		admin.delete("/magicflu/service/s/" + other + "/apps/" + m.group(1));
		assertEquals(200, admin.status);
	}

	@Test
	public void refusesAnAppWithoutAName() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = RunningPlatform.DEFAULT_SPACE;
		String answer = admin.post("/magicflu/service/s/" + space + "/apps", app(space, "", "NULL"), "text/xml; charset=UTF-8");
		assertEquals(500, admin.status);
		assertTrue(answer, answer.contains("应用名称不能为空"));
	}
}
