package com.ixsatec.platform.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.exchange.Exchange;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.PlatformUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * 平台的启动、注册、请求过滤和在线服务（由共用的运行中平台完成启动和注册）
 */
public class StartTest {

	@Test
	public void startsWithItsSchemaAndLogsTheAdministratorIn() throws Exception {
		Session admin = RunningPlatform.admin();
		assertEquals("/magicflu/start", admin.location.replaceFirst("^http://[^/]+", ""));
		String spaces = admin.get("/magicflu/service/spaces/feed?start=0&limit=10");
		assertTrue(spaces, spaces.contains("<label>默认空间</label>"));
		assertTrue(admin.get("/magicflu/service/oplogs?optype=LOGIN").contains("<optype>LOGIN</optype>"));
	}

	@Test
	public void aSpaceThatNeedsALogInSendsVisitorsToTheLogInPage() throws Exception {
		String feed = "/magicflu/service/s/" + RunningPlatform.DEFAULT_SPACE + "/forms/feed";
		Session visitor = new Session();
		visitor.get(feed);
		assertEquals(302, visitor.status);
		assertTrue(visitor.location, visitor.location.contains("/magicflu/html/login-all.jsp"));
		Session admin = RunningPlatform.admin();
		assertTrue(admin.get(feed).contains("<totalCount>"));
		assertEquals(200, admin.status);
	}

	@Test(timeout = 60000)
	public void setsTheDomainServerAndRefusesActivation() throws Exception {
		Session admin = RunningPlatform.admin();
		// 接受连接却不作答的地址：检查按时放弃，不再一直等下去
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			admin.post("/magicflu/admin", "action=setDomainServer&domainServer=127.0.0.1:" + silent.getLocalPort(),
					"application/x-www-form-urlencoded");
			assertTrue(String.valueOf(admin.status), admin.status != 302);
		}
		String vendor = System.getProperty("magicflu.vendor");
		admin.post("/magicflu/admin", "action=setDomainServer&domainServer=" + vendor, "application/x-www-form-urlencoded");
		assertEquals(302, admin.status);
		assertTrue(admin.location, admin.location.endsWith("/magicflu/html/form/index.jsp"));
		admin.get("/magicflu/activate?rebind=true&passportId=someone.app.vendor.example");
		assertEquals(500, admin.status);
	}

	@Test
	public void theProxyPasswordIsGivenOnlyToTheProxy() throws Exception {
		SystemConfig config = SystemConfig.getInstance();
		for (String key : new String[] { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "socksProxyHost",
				"socksProxyPort", "socksProxyUsername", "https.proxyUsername" })
			config.setProperty(key, "");
		config.setProperty("http.proxyUsername", "proxyuser");
		config.setProperty("http.proxyPassword", "secret");
		final List<String> answers = new ArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			answers.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"site\"");
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
		});
		server.start();
		try {
			config.setProperty("enableProxy", "true");
			PlatformUtil.setProxy();
			// 其他网站要求登录时不把代理的账号和密码交给它
			HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/")
					.openConnection();
			assertEquals(401, con.getResponseCode());
			assertEquals("[null]", answers.toString());
		} finally {
			server.stop(0);
			config.setProperty("enableProxy", "false");
			PlatformUtil.setProxy();
		}
	}

	@Test
	public void probesOnlineAndLandsInTheSpace() throws Exception {
		Session admin = RunningPlatform.admin();
		String answer = admin.get("/magicflu/onlinetest?publicPort=" + RunningPlatform.port());
		assertEquals(String.valueOf((int) '<'), answer.split("\\s+")[0]);
		admin.get("/magicflu/start?spaceId=" + RunningPlatform.DEFAULT_SPACE);
		assertTrue(admin.location, admin.location.endsWith("/magicflu/html/form/main.jsp?spaceId="
				+ RunningPlatform.DEFAULT_SPACE + "&redirect=true"));
	}

	@Test
	public void downloadsTheRegistrationFileAndRefusesAnUploadedLicence() throws Exception {
		Session admin = RunningPlatform.admin();
		admin.get("/magicflu/service/register/download");
		assertEquals(200, admin.status);
		Map<String, byte[]> entries = Exchange.entries(admin.bytes, 0);
		assertEquals("[mc.dat, system.config]", new TreeSet<String>(entries.keySet()).toString());
		assertTrue(new String(entries.get("system.config"), "UTF-8").contains("domainServer"));
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(zip);
		zos.putNextEntry(new ZipEntry("license"));
		zos.write("forged".getBytes("UTF-8"));
		zos.close();
		Exchange.upload(admin, "/magicflu/service/register", "registration.dat", zip.toByteArray());
		assertEquals(201, admin.status);
		// PlatformManager不能验证上传的许可证：安装仍未授权
		Class<?> manager = Exchange.programClass("com.ixsatec.platform.runtime.PlatformManager");
		assertEquals(manager.getField("INVALID_TAMPERED").get(null), manager.getMethod("getInvalidCause").invoke(null));
	}
}
