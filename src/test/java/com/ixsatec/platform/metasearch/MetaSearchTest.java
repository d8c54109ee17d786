package com.ixsatec.platform.metasearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

/**
 * 元搜索的配置（来自厂商服务）和收藏的网页。
 * 配置中的搜索引擎是外部网站，这里不能向它们发出搜索。
 */
public class MetaSearchTest {

	@Test
	public void addsAFavouritePageOverHttp() throws Exception {
		Session admin = RunningPlatform.admin();
		String page = "<entry><content><page><keyword>魔方" + UUID.randomUUID() + "</keyword><url>http://127.0.0.1/a.html</url>"
				+ "<source>b</source><fragment>&lt;a href='http://127.0.0.1/a.html'&gt;A&lt;/a&gt;</fragment></page></content></entry>";
		admin.post("/magicflu/service/favorites", page, "text/xml");
		assertEquals(201, admin.status);
		admin.post("/magicflu/service/favorites", "<entry><content>", "text/xml");
		assertEquals(500, admin.status);
		// 收藏的网页只在元搜索的结果中列出：没有列表的GET
		admin.get("/magicflu/service/favorites");
		assertEquals(500, admin.status);
	}

	/**
	 * 每个关键词最多收藏7个网页，最近收藏或提升的在前；同一网页再次收藏只更新时间
	 */
	@Test
	public void keepsTheNewestSevenPagesOfAKeyword() throws Exception {
		useOwnStore();
		FavoritePageOperations ops = FavoritePageOperations.getInst();
		String keyword = "k" + UUID.randomUUID();
		for (int i = 0; i < 8; i++) {
			ops.addPage(keyword, "<b>" + i + "</b>", "http://127.0.0.1/" + i, "g");
			Thread.sleep(2);
		}
		List<FavoritePage> pages = ops.getPagesByKeyword(keyword);
		assertEquals(7, pages.size());
		assertEquals("http://127.0.0.1/7", pages.get(0).getUrl());
		assertEquals("http://127.0.0.1/1", pages.get(6).getUrl());

		ops.addPage(keyword, "<b>again</b>", "http://127.0.0.1/3", "g");
		pages = ops.getPagesByKeyword(keyword);
		assertEquals(7, pages.size());
		assertEquals("http://127.0.0.1/3", pages.get(0).getUrl());

		Thread.sleep(2);
		ops.promotePage(String.valueOf(pages.get(6).getId()));
		assertEquals("http://127.0.0.1/1", ops.getPagesByKeyword(keyword).get(0).getUrl());
		ops.removePage(String.valueOf(pages.get(0).getId()));
		pages = ops.getPagesByKeyword(keyword);
		assertEquals(6, pages.size());
		assertEquals("http://127.0.0.1/1", pages.get(0).getUrl());
	}

	@Test
	public void readsItsConfigurationFromTheVendorAndBuildsTheSearchUrls() throws Exception {
		RunningPlatform.port();
		MetaSearchConfig config = MetaSearchConfig.getConfig();
		File local = new File(MetaSearchConfig.class.getClassLoader().getResource("metasearch.xml").toURI());
		Session vendor = new Session();
		vendor.getAbsolute("http://" + System.getProperty("magicflu.vendor") + "/mfservice/config/metasearch.xml");
		assertEquals(new String(vendor.bytes, "UTF-8"), new String(Files.readAllBytes(local.toPath()), "UTF-8"));

		// 百度的查询词按GBK编码，结果页号换成pn
		assertEquals("http://www.baidu.com/s?wd=%C4%A7%B7%BD+%C6%BD%CC%A8", config.getBaiduUrl("魔方 平台", 0));
		assertEquals("http://www.baidu.com/s?wd=abc&pn=20", config.getBaiduUrl("abc", 2));
		assertEquals("http://www.google.com/search?hl=zh-CN&q=a$b&start=10", config.getGoogleUrl("a$b", 1));
		assertEquals("<div>请输入查询条件</div>", new MetaSearch().search("  ", 0));
	}

	/**
	 * 测试中直接调用的类另有一个网页库（运行中的程序已打开数据目录中的那个）
	 */
	static synchronized void useOwnStore() throws Exception {
		RunningPlatform.port();
		SystemConfig config = SystemConfig.getInstance();
		if (config.getProperty("resource.home").startsWith(System.getProperty("magicflu.home")))
			config.setProperty("resource.home", Files.createTempDirectory("crawldb").toFile().getPath());
	}
}
