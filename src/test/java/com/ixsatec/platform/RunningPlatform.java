package com.ixsatec.platform;

import com.ixsatec.platform.runtime.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import vendor.VendorService;

/**
 * 测试共用的运行中的平台：每次测试运行只启动一次（启动程序、临时数据目录、厂商服务替身），
 * 并提供带会话的HTTP调用。
 */
public class RunningPlatform {

	private static int port;

	public static synchronized int port() throws Exception {
		if (port == 0) {
			int vendorPort = freePort();
			VendorService.start(vendorPort);
			System.setProperty("magicflu.vendor", "127.0.0.1:" + vendorPort);
			File home = File.createTempFile("magicflu", "");
			home.delete();
			int p = freePort();
			Launcher.launch(p, home, false);
			port = p;
			register();
		}
		return port;
	}

	/**
	 * 像新用户一样注册：访问平台被带到厂商的注册页，提交后回到平台的FinishRegisterServlet
	 */
	private static void register() throws Exception {
		Session browser = new Session();
		browser.get("/magicflu/html/form/main.jsp");
		String page = browser.getAbsolute(browser.location);
		String action = value(page, "action='", "'");
		String digitalId = value(page, "name='digitalID' value='", "'");
		browser.getAbsolute(action + "?domainName=acme&nickName=" + URLEncoder.encode("测试员", "UTF-8")
				+ "&passportID=tester&digitalID=" + digitalId);
		if (browser.status != 302)
			throw new IllegalStateException("registration failed: " + browser.status);
	}

	private static String value(String text, String before, String after) {
		int i = text.indexOf(before) + before.length();
		return text.substring(i, text.indexOf(after, i));
	}

	/**
	 * 管理员的会话（默认密码admin）
	 */
	public static Session admin() throws Exception {
		Session admin = new Session();
		admin.post("/magicflu/login", "action=login&adminAction=1&j_username=admin&j_password=admin&service=/magicflu/start",
				"application/x-www-form-urlencoded");
		return admin;
	}

	public static final String DEFAULT_SPACE = "00000000-0000-0000-0000-000000000001";

	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	/**
	 * 一个浏览器会话：保存服务器设置的Cookie
	 */
	public static class Session {
		private Map<String, String> cookies = new LinkedHashMap<String, String>();
		public int status;
		public String location;
		public String contentType;
		public byte[] bytes;

		public String get(String path) throws Exception {
			return call("GET", path, null, null);
		}

		public String post(String path, String body, String contentType) throws Exception {
			return call("POST", path, body == null ? null : body.getBytes("UTF-8"), contentType);
		}

		public String put(String path, String body) throws Exception {
			return call("PUT", path, body.getBytes("UTF-8"), "text/xml; charset=UTF-8");
		}

		public String delete(String path) throws Exception {
			return call("DELETE", path, null, null);
		}

		public String call(String method, String path, byte[] body, String contentType) throws Exception {
			return call(method, new URL("http://127.0.0.1:" + port() + path), body, contentType);
		}

		public String getAbsolute(String url) throws Exception {
			return call("GET", new URL(url), null, null);
		}

		private String call(String method, URL url, byte[] body, String contentType) throws Exception {
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setInstanceFollowRedirects(false);
			con.setRequestMethod(method);
			StringBuilder cookie = new StringBuilder();
			for (Map.Entry<String, String> c : cookies.entrySet())
				cookie.append(cookie.length() > 0 ? "; " : "").append(c.getKey()).append('=').append(c.getValue());
			if (cookie.length() > 0)
				con.setRequestProperty("Cookie", cookie.toString());
			if (body != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", contentType);
				OutputStream os = con.getOutputStream();
				os.write(body);
				os.close();
			}
			status = con.getResponseCode();
			location = con.getHeaderField("Location");
			this.contentType = con.getContentType();
			for (Map.Entry<String, List<String>> h : con.getHeaderFields().entrySet()) {
				if ("Set-Cookie".equalsIgnoreCase(h.getKey())) {
					for (String c : h.getValue()) {
						String pair = c.split(";")[0];
						cookies.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
					}
				}
			}
			InputStream is = status >= 400 ? con.getErrorStream() : con.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if (is != null) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = is.read(buf)) > 0)
					bos.write(buf, 0, n);
				is.close();
			}
			bytes = bos.toByteArray();
			return new String(bytes, "UTF-8");
		}
	}
}
