package com.ixsatec.platform.ext.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.exchange.Exchange;
import com.ixsatec.platform.ext.form.Forms;

import java.io.ByteArrayOutputStream;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import vendor.VendorService;

/**
 * 空间中的网站：导入压缩包、列出、按快捷地址打开（GBK网页转码后可读）、修改、删除
 */
public class WebsiteTest {

	static final String GBK_TEXT = "这是一个用GBK编码保存的中文网页，内容应该能被正确地读出来。";

	@Test
	public void importsAZipOfPagesAndServesThemByItsShortcut() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = RunningPlatform.DEFAULT_SPACE;
		String shortcut = "site" + UUID.randomUUID().toString().substring(0, 8);
		String boundary = "----mf" + UUID.randomUUID();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		field(body, boundary, "websitelabel", "站点" + shortcut);
		field(body, boundary, "shortcut", shortcut);
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"site.zip\"\r\n"
				+ "Content-Type: application/zip\r\n\r\n").getBytes("UTF-8"));
		body.write(zip());
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		admin.call("POST", "/magicflu/service/s/" + space + "/websites/import", body.toByteArray(),
				"multipart/form-data; boundary=" + boundary);
		assertEquals(303, admin.status);
		assertTrue(admin.location, admin.location.contains("importSuccess=true"));
		String id = admin.location.substring(admin.location.indexOf("websiteId=") + "websiteId=".length());
		assertTrue(admin.get("/magicflu/service/s/" + space + "/websites/feed?start=0&limit=-1")
				.contains("<shortcut>" + shortcut + "</shortcut>"));

		// 访客按快捷地址打开网站首页，GBK编码的网页以GBK送出
		Session visitor = new Session();
		visitor.get("/magicflu/site/" + shortcut);
		assertEquals(302, visitor.status);
		assertEquals("/magicflu/html/sites/compiled/" + id + "/index.html", visitor.location.replaceFirst("^http://[^/]+", ""));
		assertTrue(visitor.get("/magicflu/html/sites/compiled/" + id + "/index.html").contains("欢迎"));
		visitor.get("/magicflu/html/sites/compiled/" + id + "/gbk.html");
		assertTrue(visitor.contentType, visitor.contentType.toUpperCase().contains("GBK"));
		assertTrue(new String(visitor.bytes, "GBK").contains(GBK_TEXT));

		// 修改名称和快捷地址，再删除
		String entry = "<entry><id>" + id + "</id><content type=\"xml\"><website><label>改名的站点</label><shortcut>" + shortcut
				+ "b</shortcut><spaceId>" + space + "</spaceId><defaulte>0</defaulte></website></content></entry>";
		admin.put("/magicflu/service/s/" + space + "/websites/" + id, entry);
		assertEquals(200, admin.status);
		assertTrue(admin.get("/magicflu/service/s/" + space + "/websites/" + id).contains("<label>改名的站点</label>"));
		visitor.get("/magicflu/site/" + shortcut + "b");
		assertEquals(302, visitor.status);
		admin.delete("/magicflu/service/s/" + space + "/websites/" + id);
		assertEquals(200, admin.status);
		assertTrue(admin.get("/magicflu/service/s/" + space + "/websites/" + id).contains("<id></id>"));
	}

	@Test
	public void refusesAWebsiteWhoseShortcutIsTaken() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = RunningPlatform.DEFAULT_SPACE;
		String shortcut = "dup" + UUID.randomUUID().toString().substring(0, 8);
		String entry = "<entry><content type=\"xml\"><website><label>站点</label><shortcut>" + shortcut + "</shortcut><spaceId>"
				+ space + "</spaceId></website></content></entry>";
		admin.post("/magicflu/service/s/" + space + "/websites", entry, "text/xml");
		assertEquals(201, admin.status);
		String answer = admin.post("/magicflu/service/s/" + space + "/websites", entry, "text/xml");
		assertEquals(500, admin.status);
		assertTrue(answer, answer.contains("快捷地址“" + shortcut + "”已被使用"));
		answer = admin.post("/magicflu/service/s/" + space + "/websites",
				entry.replace("<label>站点</label>", "").replace(shortcut, shortcut + "x"), "text/xml");
		assertTrue(answer, answer.contains("网站名称不能为空"));
	}

	@Test
	public void aWebsiteIsRenamedWithoutSendingItsDefaultFlag() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = RunningPlatform.DEFAULT_SPACE;
		String shortcut = "ren" + UUID.randomUUID().toString().substring(0, 8);
		String id = admin.post("/magicflu/service/s/" + space + "/websites", "<entry><content type=\"xml\"><website><label>站点</label>"
				+ "<shortcut>" + shortcut + "</shortcut><spaceId>" + space + "</spaceId></website></content></entry>", "text/xml").trim();
		assertEquals(201, admin.status);
		admin.put("/magicflu/service/s/" + space + "/websites/" + id, "<entry><id>" + id + "</id><content type=\"xml\"><website>"
				+ "<label>改名的站点</label><shortcut>" + shortcut + "</shortcut><spaceId>" + space + "</spaceId></website></content></entry>");
		assertEquals(200, admin.status);
		assertTrue(admin.get("/magicflu/service/s/" + space + "/websites/" + id).contains("<label>改名的站点</label>"));
		admin.delete("/magicflu/service/s/" + space + "/websites/" + id);
	}

	@Test
	public void exportsAndInstallsASpaceWithAWebsiteThatHasNoFiles() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = Forms.createSpace(admin, Forms.unique("站点空间"));
		Forms.createForm(admin, space, "表", "name");
		String shortcut = "empty" + UUID.randomUUID().toString().substring(0, 8);
		admin.post("/magicflu/service/s/" + space + "/websites", "<entry><content type=\"xml\"><website><label>空站点</label><shortcut>"
				+ shortcut + "</shortcut><spaceId>" + space + "</spaceId></website></content></entry>", "text/xml");
		assertEquals(201, admin.status);
		admin.get("/magicflu/service/s/" + space + "/export/mfd/multiple");
		String done = Exchange.waitFor(admin, "/magicflu/service/s/" + space + "/eprogress/" + Exchange.value(admin.location, "taskId=([^&]+)"));
		assertTrue(done, done.contains("<status>数据导出完毕</status>"));
		admin.get("/magicflu/service/s/" + space + "/storage/" + Exchange.value(admin.get("/magicflu/service/s/" + space
				+ "/storage/feed?start=0&limit=100"), "<id>([^<]+)</id>(?:(?!</entry>).)*<desc>站点空间"));
		byte[] mfd = admin.bytes;

		// 快捷地址全系统唯一：删去原网站，在应用商店（厂商服务替身）登记为已付费的产品后安装，网站回来了，是空的
		String site = admin.get("/magicflu/service/s/" + space + "/websites/feed?start=0&limit=-1");
		admin.delete("/magicflu/service/s/" + space + "/websites/" + Exchange.value(site, "<id>([^<]+)</id>"));
		String product = UUID.randomUUID().toString();
		VendorService.paid(product, "site", "1.0", "2", shortcut + "x", mfd);
		String installed = admin.post("/magicflu/service/install/mfd/" + product + "?productLabel=", "", "text/plain").trim();
		assertEquals(200, admin.status);
		assertTrue(admin.get("/magicflu/service/s/" + installed + "/websites/feed?start=0&limit=-1").contains("<label>空站点</label>"));
	}

	private static void field(ByteArrayOutputStream body, String boundary, String name, String value) throws Exception {
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n")
				.getBytes("UTF-8"));
	}

	static byte[] zip() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		zos.putNextEntry(new ZipEntry("index.html"));
		zos.write("<html><head><meta charset=\"UTF-8\"><title>首页</title></head><body><p>欢迎</p><a href=\"gbk.html\">GBK</a></body></html>"
				.getBytes("UTF-8"));
		zos.putNextEntry(new ZipEntry("gbk.html"));
		zos.write(("<html><head><title>中文页面</title></head><body><p>" + GBK_TEXT + "</p></body></html>").getBytes("GBK"));
		zos.close();
		return bos.toByteArray();
	}
}
