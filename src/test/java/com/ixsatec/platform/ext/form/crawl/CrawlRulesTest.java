package com.ixsatec.platform.ext.form.crawl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * 保存网页的规则：资源地址补全、网页文字的字符集、浏览器送来的网页源的拆分
 */
public class CrawlRulesTest {

	@Test
	public void makesResourceAddressesFullFromThePageAddress() {
		String page = "http://127.0.0.1:8000/a/b/page.html";
		assertEquals("http://127.0.0.1:8000/a/b/img/x.png", CommonUtil.fullUrl(page, "img/x.png"));
		assertEquals("http://127.0.0.1:8000/root.css", CommonUtil.fullUrl(page, "/root.css"));
		assertEquals("http://other.example/y.gif", CommonUtil.fullUrl(page, "http://other.example/y.gif"));
		assertEquals("http://127.0.0.1:8000/a/b/page.html?p=2", CommonUtil.fullUrl(page, "?p=2"));
		assertEquals("http://127.0.0.1:8000/s.php?q=%E4%B8%AD+%E6%96%87&x", CommonUtil.fullUrl(page, "/s.php?q=中 文&amp;x"));
		assertEquals("http://127.0.0.1:8000/", CommonUtil.fullUrl("http://127.0.0.1:8000", "/"));
	}

	@Test
	public void keepsEncodedSeparatorsAndEqualsSignsOfQueryValues() {
		assertEquals("http://127.0.0.1:8000/img.php?k=YWJj%3D%3D&q=a%26b",
				CommonUtil.fullUrl("http://127.0.0.1:8000/a/page.html", "/img.php?k=YWJj==&q=a%26b"));
	}

	@Test
	public void decodesAPageByItsHeaderItsMetaOrItsBytes() throws Exception {
		String text = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=gb2312\"></head><body>中文网页的内容</body></html>";
		byte[] gbk = text.getBytes("GBK");
		assertEquals(text, WebpageSaver.decode(gbk, null));
		assertEquals(text, WebpageSaver.decode(gbk, "GBK"));
		String plain = "<html><body>没有声明字符集的网页，按内容检测出它的编码是UTF-8。</body></html>";
		byte[] utf8 = plain.getBytes("UTF-8");
		assertEquals(plain, WebpageSaver.decode(utf8, null));
		assertEquals(plain, WebpageSaver.decode(utf8, "no-such-charset"));
		byte[] bom = new byte[utf8.length + 3];
		bom[0] = (byte) 0xef;
		bom[1] = (byte) 0xbb;
		bom[2] = (byte) 0xbf;
		System.arraycopy(utf8, 0, bom, 3, utf8.length);
		assertEquals(plain, WebpageSaver.decode(bom, "UTF-8"));
	}

	@Test
	public void splitsThePageSourceABrowserSends() {
		String source = "<![CDATA[1\r\nurl0,m=http://127.0.0.1/index.html\r\n<html><frameset><frame src=\"f.html\"></frameset></html>\r\n"
				+ "url0.1,f=http://127.0.0.1/f.html\r\n<html><body>frame</body></html>\r\n]]>";
		HTMLSourceDecoder decoder = new HTMLSourceDecoder();
		List<HtmlObject> list = decoder.decode(source);
		assertTrue(decoder.isForce());
		assertEquals(2, list.size());
		assertEquals("http://127.0.0.1/index.html", list.get(0).getUrl());
		assertEquals(1, list.get(0).getLevel());
		assertTrue(list.get(0).getContent().contains("<frame src=\"f.html\">"));
		assertEquals("f", list.get(1).getType());
		assertEquals(2, list.get(1).getLevel());
		assertEquals("<html><body>frame</body></html>\r\n", list.get(1).getContent());

		assertTrue(WebpageSaver.isWebUrl(" https://127.0.0.1/a.html "));
		assertFalse(WebpageSaver.isWebUrl("attachment"));
		assertFalse(WebpageSaver.isWebUrl("index.html"));
	}
}
