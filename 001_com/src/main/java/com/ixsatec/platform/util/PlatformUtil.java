/*
 * Static helpers that resolve this machine's own address, classify client addresses as loopback or
 * site-local, probe an online check script on the configured domain server to judge Internet
 * reachability, apply or clear JVM-wide proxy settings from SystemConfig, and build CAS login,
 * logout and validate URLs. Two pieces of shared class state exist: the resolved local address is
 * cached in localAddr, and the last probe's outcome is kept in statusCode, which is written only
 * inside synchronized methods. The probe URL and the CAS URLs switch their context path on the
 * enterprise edition flag. setProxy changes system properties and the default Authenticator, so it
 * must run before any connection that should go through the proxy.
 */
package com.ixsatec.platform.util;

import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class PlatformUtil {
	/**
	 * Outcome of the last testInternetConnection(true): 0 when no failure was recorded, -1
	 * timeout, -2 connection reset, -3 refused or permission denied, -4 unknown host, -5 any other
	 * error.
	 */
	private static int statusCode = 0;

	/**
	 * Null means not yet resolved; refreshLocalAddr resets it to force a new lookup.
	 */
	private static String localAddr = null;

	/**
	 * A non-loopback local host that answers isReachable within 3000 ms gives its IP text; a
	 * loopback host, an unreachable one or any exception gives "localhost". Only methods holding
	 * the class lock call it.
	 */
	private static void init() {
		try {
			if (localAddr != null) {
				return;
			}
			if (!InetAddress.getLocalHost().isLoopbackAddress()) {
				InetAddress ia = InetAddress.getLocalHost();
				if (ia.isReachable(3000)) {
					localAddr = ia.getHostAddress();
				} else {
					localAddr = "localhost";
				}
			} else {
				localAddr = "localhost";
			}
		} catch (Exception e) {
			localAddr = "localhost";
			e.printStackTrace();
		}
	}

	/**
	 * Resolves on first call; later calls return the cached value until refreshLocalAddr runs.
	 */
	public static synchronized String getLocalAddr() {
		if (localAddr == null) {
			init();
		}
		return localAddr;
	}

	public static synchronized void refreshLocalAddr() {
		localAddr = null;
		init();
	}

	public static synchronized boolean isFromLocalhost(String addr) {
		try {
			if (addr == null) {
				return false;
			}
			InetAddress ia = InetAddress.getByName(addr);
			if (ia.isLoopbackAddress() || addr.equals(getLocalAddr())) {
				return true;
			}
			return false;
		} catch (UnknownHostException e) {
			return false;
		}
	}

	public static void setTimeoutSpan() {
		long span = 1000;
		long start = System.currentTimeMillis();
		boolean connected = PlatformUtil.testInternetConnection(true);
		long end = System.currentTimeMillis();
		if (end - start > span && connected) {
			span = end - start;
		}
	}

	/**
	 * Adds the site-local ranges (10/8, 172.16/12, 192.168/16) to the localhost check; a name that
	 * cannot be resolved gives false.
	 */
	public static synchronized boolean isFromLocalNetwork(String addr) {
		try {
			InetAddress ia = InetAddress.getByName(addr);
			if (ia.isSiteLocalAddress() || isFromLocalhost(addr)) {
				return true;
			}
			return false;
		} catch (UnknownHostException e) {
			return false;
		}
	}

	/**
	 * The standard edition uses context check and the enterprise edition mfservice/html/js, both
	 * ending in /isonline.js on the domainServer host.
	 */
	public static String getOnlineJSUrl() {
		String context = "check";
		if (SystemConfig.getInstance().isEnterpriseEdition()) {
			context = "mfservice/html/js";
		}
		return "http://" + SystemConfig.getInstance().getProperty("domainServer") + "/" + context + "/isonline.js";
	}
	
	/**
	 * Suffix for host:port strings: "80" becomes empty, and e.g. "8080" becomes ":8080".
	 */
	public static String getLocalPort(){
		String port = SystemConfig.getInstance().getProperty("localPort");
		port = "80".equals(port) ? "" : ":"+port;
		return port;
	}

	/**
	 * 地址测试，根据能否从服务器读到内容来判断网络情况，
	 * @param retry 为false时只返回上次检测的结果
	 * @return 是否连通
	 */
	public static synchronized boolean testInternetConnection(boolean retry) {
		// No network call here; the cached statusCode is read, so 0 means the last probe did not
		// fail.
		if (!retry) {
			if (statusCode == 0) {
				return true;
			}
			return false;
		}
		InputStream is = null;
		try {
			// Reset before the attempt so a successful probe leaves 0.
			statusCode = 0;
			URL url = new URL(getOnlineJSUrl());
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// The caller holds the class lock for the whole probe, and these timeouts bound it to
			// about 1 s for connecting and 3 s for each read.
			con.setConnectTimeout(1000);
			con.setReadTimeout(3000);
			is = con.getInputStream();
			// One byte is enough; any body content counts as connected.
			boolean connected = is.read() > -1;
			return connected;
		} catch (Exception e) {
			e.printStackTrace();
			// Failures are classified by exception type first, then by substrings of the message;
			// String.valueOf turns a null message into "null" so the checks cannot throw.
			if (e instanceof SocketTimeoutException) {
				statusCode = -1;
				return false;
			} else if (String.valueOf(e.getMessage()).indexOf("Connection reset") > -1) {
				statusCode = -2;
				return false;
			} else if (String.valueOf(e.getMessage()).indexOf("Connection refused") > -1 || String.valueOf(e.getMessage()).indexOf("Permission denied") > -1) {
				statusCode = -3;
				return false;
			} else if (String.valueOf(e.getMessage()).indexOf("java.net.UnknownHostException") > -1) {
				// Set only when the message text contains that class name.
				statusCode = -4;
				return false;
			} else {
				statusCode = -5;
				return false;
			}
		} finally {
			PlatformUtil.closeStream(is);
		}
	}

	/**
	 * 测试能否从指定地址读到内容
	 * @param urlString 地址
	 * @return 是否连通
	 */
	public static boolean testConnection(String urlString) {
		// Same one-byte probe as testInternetConnection, but against any URL, without touching
		// statusCode or taking the class lock.
		InputStream is = null;
		try {
			URL url = new URL(urlString);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(1000);
			con.setReadTimeout(3000);
			is = con.getInputStream();
			boolean connected = is.read() > -1;
			return connected;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			PlatformUtil.closeStream(is);
		}
	}

	public static int getStatusCode() {
		return statusCode;
	}

	/**
	 * Reloads configuration and applies proxy settings before probing, so the result reflects
	 * current settings; any error is rethrown as a RuntimeException for the caller. It uses the
	 * check context regardless of edition.
	 */
	public static void testProxy() {
		InputStream is = null;
		try {
			SystemConfig.getInstance().reload();
			PlatformUtil.setProxy();
			URL url = new URL("http://" + SystemConfig.getInstance().getProperty("domainServer")
					+ "/check/isonline.js");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(1000);
			con.setReadTimeout(3000);
			is = con.getInputStream();
			is.read();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			PlatformUtil.closeStream(is);
		}
	}

	public static void setProxy() {
		try {
			SystemConfig config = SystemConfig.getInstance();
			if ("true".equals(config.getProperty("enableProxy"))) {
				System.setProperty("http.proxyHost", config.getProperty("http.proxyHost"));
				System.setProperty("http.proxyPort", config.getProperty("http.proxyPort"));
				System.setProperty("https.proxyHost", config.getProperty("https.proxyHost"));
				System.setProperty("https.proxyPort", config.getProperty("https.proxyPort"));
				System.setProperty("socksProxyHost", config.getProperty("socksProxyHost"));
				System.setProperty("socksProxyPort", config.getProperty("socksProxyPort"));
				boolean hasUserName = false;
				// Loopback and private address ranges bypass the proxy.
				System.setProperty("http.nonProxyHosts", "localhost|127.0.0.1|10.*.*.*|192.168.*.*|169.254.*.*");
				// Credential blocks run in the order socks, http, https; each non-empty username
				// overwrites http.proxyUser, http.proxyPassword and the default Authenticator, so
				// the last configured one wins.
				if (!"".equals(config.getProperty("socksProxyUsername").trim())) {
					System.setProperty("http.proxyUser", config.getProperty("socksProxyUsername"));
					System.setProperty("http.proxyPassword", config.getProperty("socksProxyPassword"));
					Authenticator.setDefault(new ProxyAuth(config.getProperty("socksProxyUsername"), config.getProperty("socksProxyPassword")));
					hasUserName = true;
				}
				if (!"".equals(config.getProperty("http.proxyUsername").trim())) {
					System.setProperty("http.proxyUser", config.getProperty("http.proxyUsername"));
					System.setProperty("http.proxyPassword", config.getProperty("http.proxyPassword"));
					Authenticator.setDefault(new ProxyAuth(config.getProperty("http.proxyUsername"), config.getProperty("http.proxyPassword")));
					hasUserName = true;
				}
				if (!"".equals(config.getProperty("https.proxyUsername").trim())) {
					System.setProperty("http.proxyUser", config.getProperty("https.proxyUsername"));
					System.setProperty("http.proxyPassword", config.getProperty("https.proxyPassword"));
					Authenticator.setDefault(new ProxyAuth(config.getProperty("https.proxyUsername"), config.getProperty("https.proxyPassword")));
					hasUserName = true;
				}
				// With no username configured, credentials left by an earlier call are removed.
				if (!hasUserName) {
					clearUserInfo();
				}
			} else {
				// With the proxy disabled, every proxy property set above, plus the https user and
				// password, is removed, and the Authenticator gets empty credentials.
				Properties props = System.getProperties();
				props.remove("http.proxyHost");
				props.remove("http.proxyPort");
				props.remove("http.proxyUser");
				props.remove("http.proxyPassword");
				props.remove("https.proxyHost");
				props.remove("https.proxyPort");
				props.remove("https.proxyUser");
				props.remove("https.proxyPassword");
				props.remove("socksProxyHost");
				props.remove("socksProxyPort");
				System.setProperties(props);
				Authenticator.setDefault(new ProxyAuth("", ""));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void clearUserInfo() {
		Properties props = System.getProperties();
		props.remove("http.proxyUser");
		props.remove("http.proxyPassword");
		System.setProperties(props);
		Authenticator.setDefault(new ProxyAuth("", ""));
	}

	/**
	 * Hands the stored credentials only to proxy challenges or SOCKS5 requests; other requestors
	 * get null, so server authentication is never answered with proxy credentials.
	 */
	private static final class ProxyAuth extends Authenticator {
		private PasswordAuthentication auth;

		private ProxyAuth(String user, String pass) {
			auth = new PasswordAuthentication(user, pass.toCharArray());
		}

		protected PasswordAuthentication getPasswordAuthentication() {
			return getRequestorType() == RequestorType.PROXY || "SOCKS5".equals(getRequestingProtocol()) ? auth : null;
		}
	}

	/**
	 * Falls back to a fixed default path when the session has no JSLOCATION attribute.
	 */
	public static String getJSLocation(HttpSession session) {
		Object location = null;
		if ((location = session.getAttribute("JSLOCATION")) == null) {
			return "/magicflu";
		}
		return location.toString();
	}

	/**
	 * 关闭输入流
	 * @param is : InputStream 输入流
	 */
	protected static void closeStream(InputStream is) {
		// Null streams are ignored and close failures are printed, not thrown, so callers can use
		// it in finally blocks without extra handling.
		try {
			if (is != null) {
				is.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 根据请求获取服务器地址
	 * @param request 请求，可为null
	 * @return 服务器地址和端口
	 */
	public static synchronized String getMagicfluServerName(
			HttpServletRequest request) {
		// Without a request, the local address plus the port suffix is used.
		if (request == null) {
			return getLocalAddr() + getLocalPort();
		}
		String raddr = request.getRemoteAddr();
		// A loopback client gets "localhost"; resolution errors are ignored and fall through to
		// the checks below.
		try {
			InetAddress ia = InetAddress.getByName(raddr);
			if (ia.isLoopbackAddress()) {
				return "localhost" + getLocalPort();
			}
		} catch (Exception e) {
		}
		String host = request.getHeader("Host");
		// A Host header on the hosted domain maps to a subdomain built from the domainName
		// property.
		if (host != null && host.indexOf("formhub.example") > -1) {
			return SystemConfig.getInstance().getProperty("domainName")
					+ ".home.formhub.example" + getLocalPort();
		}
		return getLocalAddr() + getLocalPort();
	}

	/**
	 * 获取cas登陆地址
	 * @return String
	 */
	public static synchronized String getCASLoginUrl() {
		// The CAS context is auth on the standard edition and mfserver on enterprise; the logout
		// and validate URLs use the same choice.
		SystemConfig config = SystemConfig.getInstance();
		String context = "auth";
		if (config.isEnterpriseEdition()) {
			context = "mfserver";
		}
		String casLogin = "http://"
				+ config.getProperty("domainServer") + "/"
				+ context + "/login";
		return casLogin;
	}

	/**
	 * 获取cas注销地址
	 * @param request 请求
	 * @return 注销地址，出错时为null
	 */
	public static synchronized String getCASLogoutUrl(HttpServletRequest request) {
		try {
			SystemConfig config = SystemConfig.getInstance();
			String context = "auth";
			if (config.isEnterpriseEdition()) {
				context = "mfserver";
			}
			// The return URL carries the request's spaceId parameter and is URL-encoded as UTF-8;
			// a null request or any other exception makes the method return null.
			String casLogout = "http://"
					+ SystemConfig.getInstance().getProperty("domainServer")
					+ "/" + context + "/logout?url="
					+ URLEncoder.encode("http://"
							+ PlatformUtil.getMagicfluServerName(request)
							+ "/magicflu/html/form/index.jsp?spaceId="	+ request.getParameter("spaceId"), "UTF-8");
			return casLogout;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * 获取cas验证地址
	 * @return String
	 */
	public static synchronized String getCASValidateUrl() {
		SystemConfig config = SystemConfig.getInstance();
		String context = "auth";
		if (config.isEnterpriseEdition()) {
			context = "mfserver";
		}
		String casValidate = "http://"
				+ config.getProperty("domainServer") + "/"
				+ context + "/serviceValidate";
		return casValidate;
	}

}
