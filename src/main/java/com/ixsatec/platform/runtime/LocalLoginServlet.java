/*
 * Handles login form posts with action=login; GET requests do nothing. A post takes one of three
 * paths: the admin form (adminAction with account admin), the site admin account, which on success
 * is redirected on to the domain server's login, and ordinary users looked up by account and
 * password digest. Each path checks a captcha when one is sent or the session's showCaptcha flag
 * is set, and counts failures in the session when EnhancedSecurity is true. On success each path
 * stores the user ids and a SecurityContext in the session and may set remember-me cookies.
 */
package com.ixsatec.platform.runtime;

import com.octo.captcha.module.servlet.image.SimpleImageCaptchaServlet;
import com.ixsatec.platform.helper.MessageBundle;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.filter.LoginSecurityFilter;
import com.ixsatec.platform.runtime.log.OPLogger;
import com.ixsatec.platform.user.User;
import com.ixsatec.platform.util.PlatformUtil;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;


public class LocalLoginServlet extends HttpServlet implements Servlet {
	static final long serialVersionUID = 1;

	/**
	 * @see Servlet#doGet(ServletRequest, ServletResponse)
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		
	}

	/**
	 * @see Servlet#doPost(ServletRequest, ServletResponse)
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String action = request.getParameter("action");
		response.setCharacterEncoding("UTF-8");
		SystemConfig config = SystemConfig.getInstance();
		if ("login".equals(action)) {
			String serviceUrl = request.getParameter("service");
			String userName = request.getParameter("j_username");
			// The password is hashed once here, so every comparison below, against adminPassword
			// or the stored user password, is between digests; a missing j_password gives null,
			// which never matches adminPassword.
			String password = encode(request.getParameter("j_password"));
			String nickName=null;
			// Only a request with adminAction present and the account exactly admin takes this
			// path; other admin-form requests fall through to the account checks below.
			if (request.getParameter("adminAction") != null
					&& "admin".equals(userName)) {
				String userCaptchaResponse = request
						.getParameter("jcaptcha");
				// A captcha is checked whenever the form sends one or an earlier failure set
				// showCaptcha; if it is required but absent, captchaPassed is false and the user
				// is sent back with errorCode 4.
				if (userCaptchaResponse != null
						|| Boolean.TRUE.equals(request.getSession().getAttribute("showCaptcha"))) {
					boolean captchaPassed = userCaptchaResponse != null && SimpleImageCaptchaServlet
							.validateResponse(request, userCaptchaResponse);
					if (captchaPassed == false) {
						response
						.sendRedirect("/magicflu/html/loginError.jsp?errorCode=4&showCaptcha=true&service="
								+ serviceUrl);
						return;
					}
				}
				if (config.getProperty("adminPassword").equals(password)) {
					HttpSession session = request.getSession();
					session.setAttribute("CURRENT_USER_LOCAL", "admin");
					session.setAttribute("CURRENT_USER_DIGITALID", "admin");
					session.setAttribute("CURRENT_USER_NICKNAME",
							MessageBundle.getMessage("role.admin",SystemConfig.getLocale()));
					// The cookie nickname uses the current transaction's language, while the
					// session and SecurityContext use the system locale.
					nickName=MessageBundle.getMessage("role.admin",TransactionContext.getCurrentI18N());
					SecurityContext sc = SecurityContext
							.buildFromRequest(request);
					sc.setUserId("admin");
					sc.setUserName(MessageBundle.getMessage("role.admin",SystemConfig.getLocale()));

					OPLogger.log(request.getRemoteAddr(), null, null, "LOGIN", "",null);

					session.setAttribute(
							LoginSecurityFilter.CURRENT_SECURITYCONTEXT, sc);
					
					//记住登录帐号的操作 
					rememberMe(request, response, userName, nickName);

					// The requested service is used only when isLocalService accepts it; otherwise
					// the user lands on the context root.
					response.sendRedirect(isLocalService(request, serviceUrl) ? serviceUrl
							: request.getContextPath() + "/");
				} else {
					boolean showCaptcha = false;
					if ("true".equals(SystemConfig.getInstance().getProperty(
							"EnhancedSecurity"))) {
						HttpSession session = request.getSession();
						// wrongTimes counts failures per session: the first failure stores 1, and
						// from the third (value 3) onward showCaptcha becomes true, so later
						// attempts must pass the captcha.
						Integer wrongTimes = (Integer) session
								.getAttribute("wrongTimes");
						if (wrongTimes == null)
							wrongTimes = 1;
						else
							wrongTimes++;
						session.setAttribute("wrongTimes", wrongTimes);
						if (wrongTimes > 2)
							showCaptcha = true;

						session.setAttribute("showCaptcha", showCaptcha);
					}
					response
							.sendRedirect("/magicflu/html/adminloginError.jsp?errorCode=3&service="
									+ serviceUrl);
				}
			} else {

				if ("admin".equals(userName)
						|| ("admin@"
								+ SystemConfig.getInstance().getProperty(
										"domainName") + ".vendor.example")
								.equals(userName)) {

					String userCaptchaResponse = request
							.getParameter("jcaptcha");
					if (userCaptchaResponse != null
							|| Boolean.TRUE.equals(request.getSession().getAttribute("showCaptcha"))) {
						boolean captchaPassed = userCaptchaResponse != null && SimpleImageCaptchaServlet
								.validateResponse(request, userCaptchaResponse);
						if (captchaPassed == false) {
							response
							.sendRedirect("/magicflu/html/loginError.jsp?errorCode=4&showCaptcha=true&service="
									+ serviceUrl);
							return;
						}
					}

					if (config.getProperty("adminPassword").equals(password)) {
						HttpSession session = request.getSession();
						session.setAttribute("CURRENT_USER_LOCAL", "admin");
						session.setAttribute("CURRENT_USER_DIGITALID", "admin");

						session.setAttribute("CURRENT_USER_NICKNAME",
								MessageBundle.getMessage("role.admin",SystemConfig.getLocale()));
						nickName=MessageBundle.getMessage("role.admin",SystemConfig.getLocale());

						SecurityContext sc = SecurityContext
								.buildFromRequest(request);
						sc.setUserId("admin");
						sc.setUserName(MessageBundle.getMessage("role.admin",SystemConfig.getLocale()));

						OPLogger.log(request.getRemoteAddr(), null, null,
								"LOGIN", "",null);

						session.setAttribute(
								LoginSecurityFilter.CURRENT_SECURITYCONTEXT, sc);

						// throws MalformedURLException if the service URL is invalid
						new URL(serviceUrl);
						
						//记住登录帐号的操作 
						rememberMe(request, response, userName, nickName);

						// Builds the redirect to the domainServer's /auth/login, carrying the
						// URL-encoded service, version, domainName, productId, customProductId
						// (Magicflu when unset), this server's name twice, and the admin account
						// with its password digest.
						String autoLoginUrl = "http://"
							+ SystemConfig.getInstance().getProperty("domainServer")
							+ "/auth/login?service="
							+ URLEncoder.encode(serviceUrl,"UTF-8");
						
						autoLoginUrl = autoLoginUrl + "&version="
								+ SystemConfig.getInstance().getProperty("version");
						
						autoLoginUrl = autoLoginUrl + "&isappstore=true&domainName="
								+ SystemConfig.getInstance().getProperty("domainName");
						
						autoLoginUrl = autoLoginUrl + "&productId="
								+SystemConfig.getInstance().getProperty("productId");
						autoLoginUrl = autoLoginUrl + (SystemConfig.getInstance().getProperty("customProductId")==null?"&customProductId=Magicflu":("&customProductId="+SystemConfig.getInstance().getProperty("customProductId")));
						autoLoginUrl = autoLoginUrl + "&mvmAddr="
								+ URLEncoder.encode(PlatformUtil.getMagicfluServerName(request),"UTF-8");
						autoLoginUrl = autoLoginUrl + "&idomainName="
								+ URLEncoder.encode(PlatformUtil.getMagicfluServerName(request),"UTF-8");
						autoLoginUrl = autoLoginUrl + "&iaccount="+ "admin";
						autoLoginUrl = autoLoginUrl + "&ipassword="+ URLEncoder.encode(password,"UTF-8");

						response.sendRedirect(autoLoginUrl);
					} else {
						boolean showCaptcha = false;
						if ("true".equals(SystemConfig.getInstance()
								.getProperty("EnhancedSecurity"))) {
							HttpSession session = request.getSession();
							Integer wrongTimes = (Integer) session
									.getAttribute("wrongTimes");
							if (wrongTimes == null)
								wrongTimes = 1;
							else
								wrongTimes++;
							session.setAttribute("wrongTimes", wrongTimes);
							if (wrongTimes > 2)
								showCaptcha = true;

							session.setAttribute("showCaptcha", showCaptcha);
						}
						response
								.sendRedirect("/magicflu/html/loginError.jsp?errorCode=3&service="
										+ serviceUrl);
					}

					// Returns so that the ordinary-user checks below never run for an admin
					// account, whatever the outcome.
					return;
				}

				
				String userCaptchaResponse = request.getParameter("jcaptcha");
				if (userCaptchaResponse != null
						|| Boolean.TRUE.equals(request.getSession().getAttribute("showCaptcha"))) {
					boolean captchaPassed = userCaptchaResponse != null && SimpleImageCaptchaServlet
							.validateResponse(request, userCaptchaResponse);
					if (captchaPassed == false) {
						response
								.sendRedirect("/magicflu/html/login.jsp?errorCode=4&showCaptcha=true&service="
										+ serviceUrl);
						return;
					}
				}
				
				// Accounts ending in .ext are refused with errorCode 5 before any lookup.
				if (userName.endsWith(".ext")) {
					response.sendRedirect("/magicflu/html/login.jsp?errorCode=5&service="
						+ serviceUrl);
					return;	
				}

				// Parentheses and commas are refused because the account is spliced into the bq
				// filter below, whose terms are delimited by them.
				if (userName.indexOf('(') >= 0 || userName.indexOf(')') >= 0
						|| userName.indexOf(',') >= 0) {
					response.sendRedirect("/magicflu/html/login.jsp?errorCode=3&service="
						+ serviceUrl);
					return;
				}

				// Queries users with start 0 and limit -1, filtered on account and password digest
				// both being equal; for example, account bob gives
				// (account,eq,bob)and(password,eq,<digest>).
				URIInstance inst = new URIInstance();
				inst.addParam("start", "0");
				inst.addParam("limit", "-1");
				inst.addParam("bq", "(account,eq," + userName + ")"
						+ "and(password,eq," + password + ")");

				ItemFeed feed = new User().getContext().find(inst);
				new User().getContext().close();

				// No match means a wrong account or password; the failure count and showCaptcha
				// flag are kept as in the admin paths, and showCaptcha is also passed in the
				// redirect.
				if (feed.getTotalCount() <= 0) {
					boolean showCaptcha = false;

					if ("true".equals(SystemConfig.getInstance().getProperty(
							"EnhancedSecurity"))) {
						HttpSession session = request.getSession();
						Integer wrongTimes = (Integer) session
								.getAttribute("wrongTimes");
						if (wrongTimes == null)
							wrongTimes = 1;
						else
							wrongTimes++;
						session.setAttribute("wrongTimes", wrongTimes);
						if (wrongTimes > 2)
							showCaptcha = true;

						session.setAttribute("showCaptcha", showCaptcha);
					}

					response
							.sendRedirect("/magicflu/html/login.jsp?errorCode=3&service="
									+ serviceUrl + "&showCaptcha="
									+ showCaptcha);
					return;
				} else if (((User) feed.getItems().get(0)).getLock().intValue() > 0) {
					response
							.sendRedirect("/magicflu/html/login.jsp?errorCode=2&service="
									+ serviceUrl);
					return;
				} else {
					HttpSession session = request.getSession();
					User user = (User) feed.getItems().get(0);
					session.setAttribute("CURRENT_USER_LOCAL", user.getAccount());
					session.setAttribute("CURRENT_USER_DIGITALID", user
							.getAccount());
					session.setAttribute("CURRENT_USER_NICKNAME", user
							.getName());
					nickName=user.getName();

					SecurityContext sc = SecurityContext
							.buildFromRequest(request);
					sc.setUserId(user.getAccount());
					sc.setUserName(user.getName());

					OPLogger.log(request.getRemoteAddr(), null, null, "LOGIN", "",null);

					session.setAttribute(
							LoginSecurityFilter.CURRENT_SECURITYCONTEXT, sc);

					//记住登录帐号的操作 
					rememberMe(request, response, userName, nickName);
					// A changeit value above zero sends the user to the forced password change
					// page, after the session is already set up.
					if (user.getChangeit() > 0) {
						response
								.sendRedirect("/magicflu/html/user/forceChangePassword.jsp?service="
										+ serviceUrl);
					} else {
						response.sendRedirect(isLocalService(request, serviceUrl) ? serviceUrl
								: request.getContextPath() + "/");
					}
				}
			}
														
		}
	}
	
	/**
	 * Only when rememberMe is 1, sets three cookies under /magicflu/ for 365 days (31,536,000
	 * seconds): the rememberToken, the account, and the Base64 of the nickname's UTF-8 bytes. Any
	 * exception, such as a null nickName, is swallowed so the login still proceeds.
	 */
	protected void rememberMe(HttpServletRequest request,HttpServletResponse response,String userName,String nickName){
		try{
			if ("1".equals(request.getParameter("rememberMe"))){
				//在cookie添加365天的MFREMBERME，MFDIGITALID，MFNICKNAME
				Cookie cookie = new Cookie("MFREMBERME", rememberToken(userName, encode(request.getParameter("j_password"))));
				cookie.setPath("/magicflu/");
				//下次登录365天不再登录
				cookie.setMaxAge(365*24*3600);
				Cookie cookie1 = new Cookie("MFDIGITALID", userName);
				cookie1.setPath("/magicflu/");
				//下次登录365天不再登录
				cookie1.setMaxAge(365*24*3600);
				Cookie cookie2 = new Cookie("MFNICKNAME", new String(Base64.encodeBase64(nickName.getBytes("UTF-8"))));
				cookie2.setPath("/magicflu/");
				//下次登录365天不再登录
				cookie2.setMaxAge(365*24*3600);
				response.addCookie(cookie);
				response.addCookie(cookie1);
				response.addCookie(cookie2);
			}
		}
		catch (Exception ex){
			
		}
	}

	public static boolean isLocalService(HttpServletRequest request, String serviceUrl) {
		try {
			URL target = new URL(new URL(request.getRequestURL().toString()), serviceUrl);
			return serviceUrl.indexOf('\\') < 0
					&& request.getServerName().equalsIgnoreCase(target.getHost());
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * 记住我的Cookie值：账号和密码摘要的摘要，不知道密码的人造不出来
	 */
	public static String rememberToken(String account, String password) {
		// Yields the lowercase 40-character hex SHA-1 of the account followed by the password
		// digest.
		return DigestUtils.sha1Hex(account + password);
	}

	/**
	 * Uses the same hashing as DerbyAuthenticator.encode: Base64 of the SHA-1 digest of the UTF-8
	 * bytes, or null when source is null or hashing throws.
	 */
	public static String encode(String source) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA");
			java.util.Base64.Encoder be = java.util.Base64.getEncoder();
			md.update(source.getBytes("UTF-8"));

			String ckey = be.encodeToString(md.digest());

			return ckey;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	public static void main(String[] args) {
		// Prints encode's output for a fixed string.
		System.out.println(encode("PASSWORD_PLACEHOLDER"));
	}

}
