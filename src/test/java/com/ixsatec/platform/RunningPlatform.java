package com.ixsatec.platform;

import com.ixsatec.platform.runtime.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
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
		}
		return port;
	}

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
		private StringBuilder cookies = new StringBuilder();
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
			HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + path).openConnection();
			con.setInstanceFollowRedirects(false);
			con.setRequestMethod(method);
			if (cookies.length() > 0)
				con.setRequestProperty("Cookie", cookies.toString());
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
					for (String c : h.getValue())
						cookies.append(cookies.length() > 0 ? "; " : "").append(c.split(";")[0]);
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
