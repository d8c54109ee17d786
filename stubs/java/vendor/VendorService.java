// Stand-in for the vendor's online service (domainServer / appstoreServer), which can't be had here.
package vendor;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A small HTTP server on this machine answering the calls the platform makes to its vendor:
 * the online check, its version and domain id, the sign-up page that sends the browser back to the platform, instance registration and the
 * purchased-services list (accepted, nothing bought), licence and activation (always refused), upgrades (nothing
 * newer) and the app store's product feed (nothing paid for, unless a test's own in-process call to paid(...)
 * registers a paid product with its MFD file; the feed then lists it and its files download); and the meta-search
 * configuration (the search engines it names are outside sites).
 * Usage: VendorService [port] (default 8090).
 */
public class VendorService implements HttpHandler {

	private static final String DOMAIN_ID = UUID.randomUUID().toString();

	/** products a test has registered as paid: product id -> its settings and MFD file */
	private static final Map<String, Map<String, String>> PAID = new ConcurrentHashMap<String, Map<String, String>>();
	private static final Map<String, byte[]> MFD = new ConcurrentHashMap<String, byte[]>();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new VendorService());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
	}

	/**
	 * For tests only, called in-process (the tests start the stand-in in their own JVM): registers a paid product and its MFD file
	 */
	public static void paid(String productId, String label, String version, String type, String shortcut, byte[] mfd) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("productId", productId);
		p.put("recordId", UUID.randomUUID().toString());
		p.put("label", label);
		p.put("version", version);
		p.put("type", type);
		p.put("shortcut", shortcut);
		PAID.put(productId, p);
		MFD.put(productId, mfd);
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		if (path.equals("/check/isonline.js")) {
			reply(ex, 200, "text/javascript", "var isonline = true;");
		} else if (path.equals("/mfservice/html/apps/www/register.jsp")) {
			reply(ex, 200, "text/html", signUpPage(q.get("mvmAddr")));
		} else if (path.equals("/mfservice/html/version.jsp")) {
			reply(ex, 200, "text/plain", "5.7.4");
		} else if (path.equals("/mfservice/service/domainId")) {
			reply(ex, 200, "text/plain", DOMAIN_ID);
		} else if (path.equals("/mfservice/service/instance")) {
			reply(ex, 200, "text/plain", "ok");
		} else if (path.equals("/mfservice/service/services")) {
			reply(ex, 200, "text/plain", "");
		} else if (path.equals("/mfservice/service/upgrade")) {
			reply(ex, 200, "text/plain", "none");
		} else if (path.startsWith("/mfservice/service/enterprise/")) {
			reply(ex, 403, "text/plain", "refused");
		} else if (path.equals("/mfservice/config/metasearch.xml")) {
			reply(ex, 200, "text/xml", metaSearchConfig());
		} else if (path.startsWith("/magicflu/service/s/") && path.endsWith("/records/feed")) {
			reply(ex, 200, "text/xml", productFeed(q.get("bq")));
		} else if (path.startsWith("/magicflu/service/s/") && path.contains("/attachments/download/")) {
			// the attachment id is the product id; the MFD file or a logo
			String productId = path.substring(path.lastIndexOf('/') + 1);
			byte[] mfd = MFD.get(productId);
			if (mfd == null)
				reply(ex, 404, "text/plain", "not found");
			else if (path.contains("/mfdwenjian/"))
				reply(ex, 200, "application/octet-stream", mfd);
			else
				reply(ex, 200, "image/gif", "GIF89a".getBytes("US-ASCII"));
		} else {
			reply(ex, 404, "text/plain", "not found");
		}
	}

	/**
	 * The sign-up form: its submit sends the browser back to the platform's FinishRegisterServlet
	 */
	private static String signUpPage(String mvmAddr) {
		return "<html><head><meta charset='UTF-8'><title>注册</title></head><body>"
				+ "<form method='GET' action='http://" + escape(mvmAddr) + "/magicflu/register/finish'>"
				+ "<p>域名 <input name='domainName'/></p>"
				+ "<p>昵称 <input name='nickName'/></p>"
				+ "<p>通行证 <input name='passportID'/></p>"
				+ "<input type='hidden' name='digitalID' value='" + UUID.randomUUID() + "'/>"
				+ "<p><input type='submit' value='注册'/></p></form></body></html>";
	}

	/**
	 * 元搜索的配置：两个搜索引擎的访问地址（MFQS为查询词，MFPN为页号）、结果的XPath和前后缀
	 */
	private static String metaSearchConfig() {
		return "<?xml version='1.0' encoding='UTF-8'?><metasearch>"
				+ "<google><accessUrl>http://www.google.com/search?hl=zh-CN&amp;q=&lt;MFQS&gt;</accessUrl>"
				+ "<accessUrlWithPN>http://www.google.com/search?hl=zh-CN&amp;q=&lt;MFQS&gt;&amp;start=&lt;MFPN&gt;0</accessUrlWithPN>"
				+ "<stockXPath>//div[@id='res']/div[@class='std']</stockXPath><totalCountXPath>//div[@id='resultStats']</totalCountXPath>"
				+ "<totalCountPattern>[0-9][0-9,]*</totalCountPattern><itemXPath>//div[@id='res']//li[@class='g']</itemXPath>"
				+ "<itemUrlXPath>descendant::a</itemUrlXPath><itemBefore>&lt;div class='gsource'&gt;Google&lt;/div&gt;</itemBefore>"
				+ "<itemAfter></itemAfter></google>"
				+ "<baidu><accessUrl>http://www.baidu.com/s?wd=&lt;MFQS&gt;</accessUrl>"
				+ "<accessUrlWithPN>http://www.baidu.com/s?wd=&lt;MFQS&gt;&amp;pn=&lt;MFPN&gt;0</accessUrlWithPN>"
				+ "<totalCountXPath>//span[@class='nums']</totalCountXPath><totalCountPattern>[0-9][0-9,]*</totalCountPattern>"
				+ "<itemXPath>//div[@id='content_left']/div[contains(@class,'result')]</itemXPath>"
				+ "<itemUrlXPath>descendant::a</itemUrlXPath><itemBefore>&lt;div class='bsource'&gt;百度&lt;/div&gt;</itemBefore>"
				+ "<itemAfter></itemAfter><jsqXPath>//div[@id='jsq']</jsqXPath>"
				+ "<translationUrl>http://dict.baidu.com/s?wd=&lt;MFQS&gt;</translationUrl>"
				+ "<translationResultXPath>//div[@id='enc']</translationResultXPath>"
				+ "<translationNotfound>没有找到</translationNotfound></baidu></metasearch>";
	}

	/**
	 * The app store's product records: the one product asked for by bq "chanpinid(eq):_{base64 id}", if paid for
	 */
	private static String productFeed(String bq) throws IOException {
		Map<String, String> p = null;
		if (bq != null && bq.startsWith("chanpinid(eq):_"))
			p = PAID.get(new String(Base64.getMimeDecoder().decode(bq.substring(15)), "UTF-8"));
		if (p == null)
			return "<?xml version='1.0' encoding='UTF-8'?><feed><totalCount>0</totalCount></feed>";
		String id = escape(p.get("productId"));
		StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed><totalCount>1</totalCount><entry><id>")
				.append(escape(p.get("recordId"))).append("</id><content type='xml'><record>");
		for (String file : new String[] { "logo", "dengluyelogo", "zuoshangjiaologo", "mfdwenjian" })
			sb.append('<').append(file).append("><feed><entry><id>").append(id).append("</id></entry></feed></").append(file).append('>');
		sb.append("<chanpinid>").append(id).append("</chanpinid>");
		sb.append("<chanpinmingcheng>").append(escape(p.get("label"))).append("</chanpinmingcheng>");
		sb.append("<banbenhao>").append(escape(p.get("version"))).append("</banbenhao>");
		sb.append("<chanpinleixing>").append(escape(p.get("type"))).append("</chanpinleixing>");
		sb.append("<kuaijiedizhibiaoshi>").append(escape(p.get("shortcut"))).append("</kuaijiedizhibiaoshi>");
		return sb.append("</record></content></entry></feed>").toString();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return q;
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("'", "&#39;").replace("<", "&lt;");
	}

	private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		reply(ex, status, type + ";charset=UTF-8", body.getBytes("UTF-8"));
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
