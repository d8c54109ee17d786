package com.ixsatec.platform.ext.form.crawl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.form.Forms;
import com.ixsatec.platform.user.Accounts;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * 记录的网页字段：保存一个网址上的网页，其图片和样式存入资源库，由StaticFileServer送出
 */
public class WebpageFieldTest {

	static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

	/**
	 * 本机的一个小网站：GBK编码的网页，带一个样式表（其中有背景图片）和一张图片
	 */
	static HttpServer site() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				String path = ex.getRequestURI().normalize().getPath();
				byte[] body;
				String type;
				if (path.equals("/news/page.html")) {
					body = ("<html><head><title>港口新闻</title><link rel=\"stylesheet\" href=\"css/site.css\"></head>"
							+ "<body><h1>灯塔重新点亮</h1><img src=\"/img/photo.png\"></body></html>").getBytes("GBK");
					type = "text/html; charset=GBK";
				} else if (path.equals("/news/css/site.css")) {
					body = "body { background: url(../../img/bg.png); color: #123456; }".getBytes("UTF-8");
					type = "text/css";
				} else if (path.equals("/news/min.html")) {
					body = ("<html><head><link rel=\"icon\" href=\"/img/icon.png\"></head>"
							+ "<body><script src=\"/js/a.js\"></script><img src=\"/img/photo.png\"></body></html>").getBytes("UTF-8");
					type = "text/html; charset=UTF-8";
				} else if (path.equals("/js/a.js")) {
					body = "var a = 1;".getBytes("UTF-8");
					type = "application/javascript";
				} else if (path.equals("/img/photo.png") || path.equals("/img/bg.png") || path.equals("/img/icon.png")) {
					body = PNG;
					type = "image/png";
				} else {
					ex.sendResponseHeaders(404, -1);
					ex.close();
					return;
				}
				ex.getResponseHeaders().set("Content-Type", type);
				ex.sendResponseHeaders(200, body.length);
				OutputStream os = ex.getResponseBody();
				os.write(body);
				os.close();
			}
		});
		server.start();
		return server;
	}

	@Test
	public void savesAPageWithItsImageAndStyleIntoTheCrawlStore() throws Exception {
		HttpServer site = site();
		try {
			String url = "http://127.0.0.1:" + site.getAddress().getPort() + "/news/page.html";
			Session admin = RunningPlatform.admin();
			String space = Forms.createSpace(admin, Forms.unique("wp"));
			String form = Forms.createForm(admin, space, Forms.unique("网页"), "title", Forms.field("page", "webpage2"));
			String html = savedPage(admin, space, form, Forms.addRecord(admin, space, form, "title", "港口", "page", url));
			assertTrue(html, html.contains("灯塔重新点亮") && !html.contains("photo.png") && !html.contains("site.css"));

			// 网页中的样式和图片指向资源库，访客打开网页时由StaticFileServer送出
			List<String> links = links(html);
			assertEquals(html, 2, links.size());
			Session visitor = new Session();
			String css = visitor.get(links.get(0));
			assertEquals(200, visitor.status);
			assertTrue(visitor.contentType, visitor.contentType.startsWith("text/css"));
			assertTrue(css, css.contains("color: #123456"));
			List<String> background = links(css);
			assertEquals(css, 1, background.size());
			visitor.get(background.get(0));
			assertArrayEquals(PNG, visitor.bytes);
			visitor.get(links.get(1));
			assertEquals("image/png", visitor.contentType);
			assertArrayEquals(PNG, visitor.bytes);

			// 读不到的网址：拒绝保存记录，给出原因
			String answer = admin.post("/magicflu/service/s/" + space + "/forms/" + form + "/records",
					Forms.recordXml(form, "title", "无", "page", url.replace("page.html", "gone.html")), "text/xml; charset=UTF-8");
			assertEquals(500, admin.status);
			assertTrue(answer, answer.contains("无法读取网页") && answer.contains("404"));
			assertFalse(admin.get("/magicflu/service/s/" + space + "/forms/" + form + "/records/feed").contains("<title>无</title>"));
		} finally {
			site.stop(0);
		}
	}

	/**
	 * 压缩成一行的网页：紧跟脚本的图片也存入资源库，图标按原样保存
	 */
	@Test
	public void savesTheImageAfterAScriptAndTheIconOfAOneLinePage() throws Exception {
		HttpServer site = site();
		try {
			String url = "http://127.0.0.1:" + site.getAddress().getPort() + "/news/min.html";
			Session admin = RunningPlatform.admin();
			String space = Forms.createSpace(admin, Forms.unique("wp"));
			String form = Forms.createForm(admin, space, Forms.unique("网页"), "title", Forms.field("page", "webpage2"));
			String html = savedPage(admin, space, form, Forms.addRecord(admin, space, form, "title", "一行", "page", url));
			assertFalse(html, html.contains("photo.png") || html.contains("icon.png"));
			List<String> links = links(html);
			assertEquals(html, 2, links.size());
			Session visitor = new Session();
			for (String link : links) {
				visitor.get(link);
				assertEquals("image/png", visitor.contentType);
				assertArrayEquals(PNG, visitor.bytes);
			}
		} finally {
			site.stop(0);
		}
	}

	/**
	 * 等记录的网页保存完（字段值为网页的文件名），读出保存的网页
	 */
	static String savedPage(Session admin, String space, String form, String id) throws Exception {
		String record = null;
		for (int i = 0; i < 300; i++) {
			record = admin.get("/magicflu/service/s/" + space + "/forms/" + form + "/records/" + id);
			if (record.contains("<page>index.html</page>"))
				break;
			Thread.sleep(100);
		}
		assertTrue(record, record.contains("<page>index.html</page>"));
		File saved = new File(System.getProperty("magicflu.home"), "attachment/" + form
				+ Accounts.value(record, "attachmentPath") + "page/index.html");
		return new String(Files.readAllBytes(saved.toPath()), "UTF-8");
	}

	static List<String> links(String text) {
		List<String> links = new ArrayList<String>();
		Matcher m = Pattern.compile("/magicflu/crawl/\\?rid=\\d+").matcher(text);
		while (m.find())
			links.add(m.group());
		return links;
	}
}
