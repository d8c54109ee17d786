/*
 * Makes sure each request that goes on down the chain carries a user identity and a security
 * context. When the session has no digital ID yet, the request URI decides what happens. Some
 * pages get an anonymous session, one page is redirected back with SSO switched on, and workspace
 * pages are handed to checkSpace, which loads the workspace and either grants anonymous access or
 * redirects. Once an ID is known, the session's SecurityContext is built only once and reused, and
 * the request attributes are refreshed on every pass. Identified users without the remember-me
 * flag also get browser-session cookies.
 */
package com.ixsatec.platform.runtime.filter;

import com.ixsatec.platform.ext.form.AvailableFormsManager;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.service.ServiceStateChecker;
import com.ixsatec.platform.workspace.Workspace;

import java.io.IOException;
import java.util.Random;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;

/**
 * 安全Filter. 安全性检查
 * 
 */
public final class LoginSecurityFilter implements Filter {

	/**
	 * Key under which the SecurityContext is stored, both in the session and on the request.
	 */
	public static String CURRENT_SECURITYCONTEXT = "CURRENT_SECURITYCONTEXT";

	private FilterConfig filterConfig = null;

	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
	}

	public void destroy() {
		this.filterConfig = null;
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		// Before init or after destroy the request is dropped without calling the chain, so
		// nothing downstream runs.
		if (this.filterConfig == null) {
			return;
		}

		try {
			HttpServletRequest hr = (HttpServletRequest) request;
			HttpServletResponse hp = (HttpServletResponse) response;

			// Null means no identity yet, and the URI branches below decide how to get one.
			String digitalID = (String) hr.getSession().getAttribute(
					"CURRENT_USER_DIGITALID");

			String uri = hr.getRequestURI();
			if (digitalID == null) {
				if (uri.startsWith("/magicflu/html/form/main.jsp")) {
					String spaceId = request.getParameter("spaceId");

					// checkSpace returns null after it has redirected or sent an error, so the
					// filter stops here without running the chain.
					digitalID = checkSpace(uri, spaceId, hr,
							(HttpServletResponse) response);
					if (digitalID == null) {
						return;
					}

				} else if (uri.indexOf("addRecordWebPage.jsp") > -1) {
					// The session is marked for SSO and sent back to the same URI with retry=true,
					// and the chain is not called.
					hr.getSession().setAttribute("enableSSO", "true");
					((HttpServletResponse) response).sendRedirect(uri
							+ "?retry=true");
					return;

				} else if (uri.indexOf("addRecordService.jsp") > -1) {
					// These pages get an anonymous identity in the session, so later requests from
					// this session skip this whole block.
					hr.getSession().setAttribute("enableSSO", null);
					hr.getSession().setAttribute("CURRENT_USER_LOCAL",
							"anonymous");
					hr.getSession().setAttribute("CURRENT_USER_DIGITALID",
							"anonymous");
					hr.getSession().setAttribute("CURRENT_USER_NICKNAME",
							"未登录用户");
					digitalID = "anonymous";
				} else if (uri.indexOf("mofangsearch.jsp") > -1) {
					hr.getSession().setAttribute("enableSSO", null);
					hr.getSession().setAttribute("CURRENT_USER_LOCAL",
							"anonymous");
					hr.getSession().setAttribute("CURRENT_USER_DIGITALID",
							"anonymous");
					hr.getSession().setAttribute("CURRENT_USER_NICKNAME",
							"未登录用户");
					digitalID = "anonymous";
				} else if (uri.startsWith("/magicflu/service/s")) {
					// For a URI such as /magicflu/service/s/abc/x, split gives "", "magicflu",
					// "service", "s", "abc", so index 4 holds the workspace id "abc".
					String[] parts = uri.split("/");
					String spaceId = parts[4];
					digitalID = checkSpace(uri, spaceId, hr,
							(HttpServletResponse) response);
					if (digitalID == null) {
						return;
					}
				}
			}

			// A URI that matches no branch leaves digitalID null and goes to the chain with no
			// context and no cookies.
			if (digitalID != null) {
				SecurityContext sc = null;
				// The context is built from the request once per session and is then reused from
				// the session.
				if ((sc = (SecurityContext) hr.getSession().getAttribute(
						CURRENT_SECURITYCONTEXT)) == null) {
					sc = SecurityContext.buildFromRequest(hr);
					AvailableFormsManager.setManager(hr, sc);
					hr.getSession().setAttribute(CURRENT_SECURITYCONTEXT, sc);
					hr.setAttribute(CURRENT_SECURITYCONTEXT, sc);

					hr.setAttribute("CURRENT_USER_DIGITALID", digitalID);
					hr.setAttribute("CURRENT_USER_NICKNAME",
							hr.getSession().getAttribute("CURRENT_USER_NICKNAME"));

					// 检查该实例的在线服务状态
					ServiceStateChecker.checkAll();
				} else {
					// Request attributes last only for one request, so they are copied from the
					// session every time.
					hr.setAttribute(CURRENT_SECURITYCONTEXT, sc);
					hr.setAttribute("CURRENT_USER_DIGITALID", digitalID);
					hr.setAttribute("CURRENT_USER_NICKNAME",
							hr.getSession().getAttribute("CURRENT_USER_NICKNAME"));
				}

				// Anonymous users get no cookies, and neither do sessions whose MFREMBERME is
				// exactly "TRUE".
				if (!"anonymous".equals(digitalID)
						&& !"TRUE".equals(hr.getSession().getAttribute(
								"MFREMBERME"))) {
					if (SystemConfig.getInstance().isDebug())
					 System.out.println("未记住密码登录");

					final Cookie cookie = new Cookie("MFLOGON", "TRUE");
					cookie.setPath("/magicflu/");
					// A max age of -1 makes these cookies last only for the browser session.
					cookie.setMaxAge(-1);
					final Cookie cookie1 = new Cookie("MFDIGITALID", digitalID);
					cookie1.setPath("/magicflu/");
					cookie1.setMaxAge(-1);
					
					String nickName = (String)hr.getSession().getAttribute("CURRENT_USER_NICKNAME");
					// The nickname is Base64-encoded from the platform-charset bytes, so the
					// cookie value holds only Base64 characters.
					final Cookie cookie2 = new Cookie("MFNICKNAME", new String(Base64.encodeBase64(nickName.getBytes())));
					cookie2.setPath("/magicflu/");
					cookie2.setMaxAge(-1);
					
					((HttpServletResponse) response).addCookie(cookie);
					((HttpServletResponse) response).addCookie(cookie1);
					((HttpServletResponse) response).addCookie(cookie2);
				}
			}

			chain.doFilter(request, response);
		} catch (Exception ex) {
			// Any failure here or further down the chain is printed and rethrown wrapped in a
			// ServletException.
			ex.printStackTrace();
			throw new ServletException(ex);
		}
	}

	/**
	 * Returns "anonymous" when anonymous access is allowed. It returns null after a redirect or a
	 * 500 error, and the caller must then stop.
	 */
	protected String checkSpace(String uri, String spaceId,
			HttpServletRequest hr, HttpServletResponse response) {
		try {
			Workspace ws = new Workspace();
			// A null or blank id falls back to the default workspace. An id of "-1" skips loading
			// and counts as anonymous.
			if (spaceId == null || spaceId.trim().length() < 1) {
				spaceId = Workspace.getDefaultWorkspaceId();
			}
			if (spaceId.trim().equals("-1")) {
				return "anonymous";
			}

			ws.setId(spaceId);
			// The context is closed in finally even when load throws.
			try {
				ws = (Workspace) ws.getContext().load(ws);
			} finally {
				ws.getContext().close();
			}

			// A missing workspace leaves the id null. The exception this throws lands in the catch
			// below, which ends in a 500 response.
			if (ws.getId() == null) {
				throw new RuntimeException("您访问的空间已经被删除");
			}

			if (ws.enableAnonymous()) {
				hr.getSession().setAttribute("enableSSO", null);
				hr.getSession().setAttribute("CURRENT_USER_LOCAL", "anonymous");
				hr.getSession().setAttribute("CURRENT_USER_DIGITALID",
						"anonymous");
				hr.getSession().setAttribute("CURRENT_USER_NICKNAME", "未登录用户");

				// Also set on the request, so the current request sees the anonymous identity
				// without another pass.
				hr.setAttribute("CURRENT_USER_DIGITALID", "anonymous");
				hr.setAttribute("CURRENT_USER_NICKNAME", "未登录用户");

				hr.setAttribute("roleOfUser", "anonymous");

				return "anonymous";
			} else {
				hr.getSession().setAttribute("enableSSO", "true");
				// Gives a URL like uri?spaceId=12&anonymousDisabled=<random long>&retry=true, so
				// each redirect URL is different.
				response.sendRedirect(uri + "?spaceId=" + spaceId
						+ "&anonymousDisabled="+ new Random().nextLong()+"&retry=true");
				return null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Sending an error on an already committed response, such as after sendRedirect, would
			// throw IllegalStateException.
			if (!response.isCommitted()) {
				try {
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		return null;
	}
}
