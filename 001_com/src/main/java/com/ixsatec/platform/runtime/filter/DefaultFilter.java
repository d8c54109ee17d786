/*
 * Applies setup and routing rules to each request in a fixed order. Admin setDomainServer calls
 * and static CSS or image files pass straight through. Next, an enterprise edition with no
 * domainServer is forwarded to the setup page. While no domainName is configured, registration
 * parameters found on the request are saved into SystemConfig, the instance is registered and
 * service state is checked, and the first request per session is sent to CAS after its login
 * cookies are expired. Once configured, service and JSP responses are marked uncacheable and
 * main.jsp without a spaceId is redirected to the default workspace.
 */
package com.ixsatec.platform.runtime.filter;

import com.ixsatec.platform.runtime.client.ServiceClient;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.service.ServiceStateChecker;
import com.ixsatec.platform.workspace.Workspace;

import edu.yale.its.tp.cas.client.filter.CASFilter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 系统默认的Filter.
 * 
 */
public final class DefaultFilter implements Filter {

	/**
	 * Built once when the class loads, so a domainServer value set later is not reflected in this
	 * string.
	 */
	public static final String REGISTER_URL = "http://"
			+ SystemConfig.getInstance().getProperty("domainServer")
			+ "/mfservice/html/register.jsp";
	private FilterConfig filterConfig = null;

	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;

	}

	public void destroy() {
		this.filterConfig = null;
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		if (this.filterConfig == null) {
			return;
		}

		try {
			HttpServletRequest hr = (HttpServletRequest) request;
			HttpServletResponse hrp = (HttpServletResponse) response;

			final String uri = hr.getRequestURI();

			// setDomainServer must pass before the enterprise check below, or the request that
			// supplies the missing domainServer would itself be forwarded to the setup page.
			if (uri.startsWith("/magicflu/admin")) {
				final String action = hr.getParameter("action");
				if ("setDomainServer".equals(action)) {
					chain.doFilter(request, response);
					return;
				}
			}

			// Lets the forwarded setup page load its stylesheets and images.
			if (uri.startsWith("/magicflu/html/css")
					|| uri.startsWith("/magicflu/html/image")) {
				chain.doFilter(request, response);
				return;
			}

			final SystemConfig config = SystemConfig.getInstance();
			if (config.isEnterpriseEdition()) {
				String dns = config.getProperty("domainServer");
				if (dns == null || dns.trim().equals("")) {
					RequestDispatcher rd = ((HttpServletRequest) request).getRequestDispatcher("/html/setdomainserver.jsp");
					rd.forward(request, response);
					return;
				}
			}

			String domainName = config.getProperty("domainName");
			// Registration branch: the whole instance is unconfigured until domainName is set.
			if (domainName == null || domainName.trim().equals("")) {
				if (request.getParameter("domainName") != null) {
					config.setProperty("domainName",
							request.getParameter("domainName"));
					config.setProperty("ownerId",
							request.getParameter("digitalId"));
					config.setProperty("ownerPassport",
							request.getParameter("passportId"));
					config.setProperty("adminPassword",
							request.getParameter("passKey"));
					config.setProperty("ownerNickName",
							request.getParameter("nickName"));
					// In debug mode the new values are set on the config but save is not called.
					if (!config.isDebug())
					  config.save();

					// For example, nickName "Tom" gives the default space name "Tom的空间".
					Workspace.setDefaultSpaceName(request.getParameter("nickName")
							+ "的空间");
					ServiceClient.registerInst(config.getProperty("ownerId"),
							config.getProperty("localPort"));
					ServiceStateChecker.init();

					ServiceStateChecker.checkAll();
				}
				// indexOf <= -1 means the substring is absent; the session flag set below makes
				// the CAS redirect happen only once per session, and later requests fall through
				// to the chain.
				if (uri.indexOf("testcon.jsp") <= -1
						&& uri.indexOf("testproxy.jsp") <= -1
						&& hr.getSession().getAttribute("enableSSO") == null) {
					Cookie cookie = new Cookie("MFREMBERME", "TRUE");
					cookie.setPath("/magicflu/");
					// A max age of 0 makes the browser delete the cookie; the path must match the
					// one the cookie was set with, here /magicflu/.
					cookie.setMaxAge(0);

					((HttpServletResponse) response).addCookie(cookie);

					final Cookie cookie3 = new Cookie("MFLOGON", "TRUE");
					cookie3.setPath("/magicflu/");
					cookie3.setMaxAge(0);
					((HttpServletResponse) response).addCookie(cookie3);

					final Cookie cookie1 = new Cookie("MFDIGITALID", "");
					cookie1.setPath("/magicflu/");
					cookie1.setMaxAge(0);
					final Cookie cookie2 = new Cookie("MFNICKNAME", "");
					cookie2.setPath("/magicflu/");
					cookie2.setMaxAge(0);
					((HttpServletResponse) response).addCookie(cookie1);
					((HttpServletResponse) response).addCookie(cookie2);

					hr.getSession().setAttribute("enableSSO", "true");

					CASFilter.redirectToCAS((HttpServletRequest) request,
							(HttpServletResponse) response, true);
					return;
				}
				chain.doFilter(request, response);
				return;
			}

			// The no-cache header is added only once the domainName is configured, since every
			// unconfigured request returns above.
			if (uri.startsWith("/magicflu/service") || uri.indexOf(".jsp") > -1) {
				hrp.addHeader("Cache-Control", "private,no-cache,no-store");
			}
			// Exact match only, so the same page with a trailing path is not redirected.
			if (uri.equals("/magicflu/html/form/main.jsp")) {
				String spaceId = request.getParameter("spaceId");
				if (spaceId == null || spaceId.trim().equals("")) {
					// For example, a default workspace id of 12 redirects to
					// /magicflu/html/form/main.jsp?spaceId=12.
					spaceId = Workspace.getDefaultWorkspaceId();
					hrp.sendRedirect("/magicflu/html/form/main.jsp?spaceId="
							+ spaceId);
					return;
				}
			}

			chain.doFilter(request, response);
		} catch (Exception ex) {
			throw new ServletException(ex);
		}
	}

	/**
	 * Linear scan that returns the value of the first cookie whose name matches; a null array or
	 * no match yields defaultValue.
	 */
	public static String getCookieValue(Cookie[] cookies, String cookieName,
			String defaultValue) {
		if (cookies == null) {
			return defaultValue;
		}
		for (int i = 0; i < cookies.length; i++) {
			Cookie cookie = cookies[i];
			if (cookieName.equals(cookie.getName())) {
				return (cookie.getValue());
			}
		}
		return (defaultValue);
	}

}
