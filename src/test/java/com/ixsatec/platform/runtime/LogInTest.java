package com.ixsatec.platform.runtime;

import static com.ixsatec.platform.user.Accounts.login;
import static com.ixsatec.platform.user.Accounts.newSpace;
import static com.ixsatec.platform.user.Accounts.newUser;
import static com.ixsatec.platform.user.Accounts.path;
import static com.ixsatec.platform.user.Accounts.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.form.Forms;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.net.URL;

import org.junit.Test;

/**
 * 登录、注销、记住我和结束用户的会话（LocalLoginServlet、登录页面、LoginSecurityFilter、ManageServlet）
 */
public class LogInTest {

	@Test
	public void aVisitorLogsInThroughTheLogInPageAndOut() throws Exception {
		String space = newSpace(unique("login"));
		String forms = "/magicflu/service/s/" + space + "/forms/feed";
		Session browser = new Session();
		browser.get(forms);
		String page = browser.get(path(browser));
		assertEquals(200, browser.status);
		assertTrue(page, page.contains("action=\"/magicflu/login\"") && page.contains("name=\"j_password\""));
		assertTrue(page, page.contains("value=\"/magicflu/start?spaceId=" + space + "\""));

		String account = unique("u");
		String userId = newUser(account, "Visitor");
		RunningPlatform.admin().post("/magicflu/service/s/" + space + "/users", "<spaceuser><spaceId>" + space
				+ "</spaceId><members><member id=\"" + userId + "\"/></members></spaceuser>", "text/xml");
		browser.post("/magicflu/login", "action=login&adminAction=1&j_username=" + account + "&j_password=" + account + "&service="
				+ URLEncoder.encode("/magicflu/start?spaceId=" + space, "UTF-8"), "application/x-www-form-urlencoded");
		assertEquals("/magicflu/start?spaceId=" + space, path(browser));
		browser.get(path(browser));
		assertEquals("/magicflu/html/form/main.jsp?spaceId=" + space + "&redirect=true", path(browser));
		// service指向其他网站时不转过去
		browser.get("/magicflu/start?spaceId=" + space + "&service=" + URLEncoder.encode("http://elsewhere.example/", "UTF-8"));
		assertEquals("/magicflu/html/form/main.jsp?spaceId=" + space + "&redirect=true", path(browser));
		browser.get(forms);
		assertEquals(200, browser.status);

		browser.get("/magicflu/html/logout.jsp");
		browser.get(forms);
		assertTrue(browser.location, path(browser).startsWith("/magicflu/html/login-all.jsp?spaceId=" + space));
	}

	@Test
	public void aWrongPasswordAnEmptyAccountAndALockedAccountAreRefused() throws Exception {
		String account = unique("u");
		String id = newUser(account, "Refused");
		assertEquals("/magicflu/html/login.jsp?errorCode=3&service=/magicflu/start&showCaptcha=false",
				path(login(account, "wrong")));
		assertEquals("/magicflu/html/login.jsp?errorCode=3&service=/magicflu/start&showCaptcha=false", path(login("", "x")));
		// 账号中的括号不能改变查询条件（否则可以不知道账号而以密码登录）
		assertTrue(path(login("(type,eq,0", account)).contains("errorCode=3"));
		Session admin = new Session();
		admin.post("/magicflu/login", "action=login&adminAction=1&j_username=admin&j_password=wrong&service=/magicflu/start",
				"application/x-www-form-urlencoded");
		assertEquals("/magicflu/html/adminloginError.jsp?errorCode=3&service=/magicflu/start", path(admin));
		String page = admin.get(path(admin));
		assertTrue(page, page.contains("账号或密码错误") && page.contains("name=\"j_username\" value=\"admin\""));

		RunningPlatform.admin().put("/magicflu/service/users/lock/" + id, "<entry/>");
		assertEquals("/magicflu/html/login.jsp?errorCode=2&service=/magicflu/start", path(login(account, account)));
		RunningPlatform.admin().put("/magicflu/service/users/unlock/" + id, "<entry/>");
		assertEquals("/magicflu/start", path(login(account, account)));
	}

	@Test
	public void aWrongCaptchaIsRefusedAndTheLogInPageShowsTheCaptcha() throws Exception {
		Session browser = new Session();
		String page = browser.get("/magicflu/html/login.jsp?errorCode=4&showCaptcha=true&service=/magicflu/start");
		assertTrue(page, page.contains("验证码错误") && page.contains("src=\"/magicflu/jcaptcha.jpg\""));
		browser.get("/magicflu/jcaptcha.jpg");
		assertTrue(browser.contentType, browser.contentType.startsWith("image/"));
		browser.post("/magicflu/login", "action=login&j_username=nobody&j_password=x&jcaptcha=wrong&service=/magicflu/start",
				"application/x-www-form-urlencoded");
		assertEquals("/magicflu/html/login.jsp?errorCode=4&showCaptcha=true&service=/magicflu/start", path(browser));
	}

	@Test
	public void rememberMeKeepsAUserInAndTheManageServletEndsTheirSessions() throws Exception {
		String space = newSpace(unique("remember"));
		String forms = "/magicflu/service/s/" + space + "/forms/feed";
		String account = unique("u");
		newUser(account, "Remembered");

		// 记住我：另一个浏览器只带着登录时设置的Cookie（没有会话）也能进入
		HttpURLConnection con = open("/magicflu/login");
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.getOutputStream().write(("action=login&j_username=" + account + "&j_password=" + account
				+ "&rememberMe=1&service=/magicflu/start").getBytes("UTF-8"));
		assertEquals(302, con.getResponseCode());
		StringBuilder cookies = new StringBuilder();
		for (String c : con.getHeaderFields().get("Set-Cookie")) {
			if (c.startsWith("MF"))
				cookies.append(cookies.length() > 0 ? "; " : "").append(c.split(";")[0]);
		}
		assertTrue(cookies.toString(), cookies.toString().contains("MFDIGITALID=" + account));
		con = open(forms);
		con.setRequestProperty("Cookie", cookies.toString());
		assertEquals(200, con.getResponseCode());
		assertEquals(302, open(forms).getResponseCode());
		// 只带账号的Cookie（没有登录时给的令牌）不能进入
		con = open(forms);
		con.setRequestProperty("Cookie", "MFREMBERME=TRUE; MFDIGITALID=" + account);
		assertEquals(302, con.getResponseCode());

		// 结束该用户的所有会话
		Session browser = login(account, account);
		browser.get(forms);
		assertEquals(200, browser.status);
		RunningPlatform.admin().get("/magicflu/manage?userId=" + account);
		browser.get(forms);
		assertEquals(302, browser.status);
	}

	@Test
	public void logOutAfterARecordListClearsTheRememberMeCookies() throws Exception {
		String space = newSpace(unique("logout"));
		String form = Forms.createForm(RunningPlatform.admin(), space, unique("f"), "name");
		HttpURLConnection con = open("/magicflu/login");
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.getOutputStream().write("action=login&adminAction=1&j_username=admin&j_password=admin&rememberMe=1&service=/magicflu/start"
				.getBytes("UTF-8"));
		String session = "", cookies = "";
		for (String c : con.getHeaderFields().get("Set-Cookie")) {
			session = c.startsWith("JSESSIONID=") ? c.split(";")[0] : session;
			cookies += "; " + c.split(";")[0];
		}
		con = open("/magicflu/service/s/" + space + "/forms/" + form + "/records/feed");
		con.setRequestProperty("Cookie", cookies.substring(2));
		assertEquals(200, con.getResponseCode());
		con = open("/magicflu/html/logout.jsp");
		con.setRequestProperty("Cookie", cookies.substring(2));
		assertEquals(302, con.getResponseCode());
		assertTrue(con.getHeaderField("Location").endsWith("/magicflu/html/login-all.jsp"));
		String cleared = con.getHeaderFields().get("Set-Cookie").toString();
		assertTrue(cleared, cleared.contains("MFREMBERME=\"\"; Expires=Thu, 01-Jan-1970")
				&& cleared.contains("MFDIGITALID=\"\"; Expires=Thu, 01-Jan-1970"));
		// 浏览器删去了过期的Cookie
		con = open("/magicflu/service/s/" + space + "/forms/feed");
		con.setRequestProperty("Cookie", session);
		assertEquals(302, con.getResponseCode());
	}

	private static HttpURLConnection open(String path) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + RunningPlatform.port() + path)
				.openConnection();
		con.setInstanceFollowRedirects(false);
		return con;
	}
}
