/*
 * Prepares per-request thread state and sends requests through a fixed series of gates before the
 * chain. It loads the session's SecurityContext and the i18next cookie language into
 * TransactionContext. Users whose id ends in ".ext" are sent to login from any JSP. Static assets
 * and license or register URLs pass. An unconfigured MsSql or Oracle server, or a blank
 * domainName, leads to install, welcome or registration pages. Remaining requests get cache
 * headers and, for myapps.jsp, a security context built from session attributes. The finally block
 * clears TransactionContext and FormTracker on every path.
 */
package com.ixsatec.platform.runtime.filter;

import com.ixsatec.platform.ext.form.AvailableFormsManager;
import com.ixsatec.platform.ext.form.pool.FormTracker;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.PlatformUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class DefaultFilter implements Filter {
    
	 /**
	  * Built once when the class loads, from the domainServer property read at that moment.
	  */
	 public static final String REGISTER_URL = "http://" + SystemConfig.getInstance().getProperty("domainServer") + "/mfservice/html/register.jsp";
	 /**
	  * Matches are tested with matches(), so each pattern must cover the whole URI:
	  * /magicflu/service/s/a/forms/f/records/42 matches p2, but .../records/42/x does not.
	  */
	 private static Pattern p = Pattern.compile("/magicflu/service/s/[^/]+/export/forms.+");
	private static Pattern pa = Pattern.compile("/magicflu/service/s/[^/]+/export/apps.+");
	private static Pattern p1 = Pattern.compile("/magicflu/service/s/[^/]+/forms/[^/]+/records/[^/]+/[^/]+/attachments/(download|play).*");
	private static Pattern p2 = Pattern.compile("/magicflu/service/s/[^/]+/forms/[^/]+/records/[\\d]+");
	private javax.servlet.FilterConfig filterConfig = null;

	public void init(javax.servlet.FilterConfig filterConfig) throws javax.servlet.ServletException {
		this.filterConfig = filterConfig;
	}

	public void destroy() {
		this.filterConfig = null;
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if (filterConfig == null) {
			return;
		} else {
			// Cleared before any work so state left on a reused thread by an earlier request is
			// not seen here.
			FormTracker.clear();
			try {
				HttpServletRequest hr = (HttpServletRequest) request;
				// getSession() with no argument creates a session when none exists, so every
				// request passing this point has one.
				SecurityContext sctx = (SecurityContext)hr.getSession().getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT);
				if (sctx != null)
					TransactionContext.setSecurityContext(sctx);
				// Falls back to zh-CN when the browser sent no i18next cookie.
				TransactionContext.setCurrentI18N(getCookieValue(hr.getCookies(), "i18next", "zh-CN"));
				HttpServletResponse hrp = (HttpServletResponse) response;
				String uri = hr.getRequestURI();
				// Only JSP pages other than the login pages are checked; service and static URLs
				// are not affected by the external-user redirect.
				if(uri.indexOf("login.jsp") == -1 && uri.indexOf("adminlogin.jsp") == -1 && uri.indexOf("adminlogin-all.jsp") == -1 && uri.indexOf(".jsp") > 0){
					if(sctx != null && sctx.getUserId().endsWith(".ext")){
						hrp.sendRedirect("http://" + PlatformUtil.getMagicfluServerName(hr) + "/magicflu/html/login.jsp");
						return;
					}      
				}
				// Static assets skip the database and domain checks below, so install and
				// registration pages can still load their styles and scripts.
				if (uri.startsWith("/magicflu/html/css") || uri.startsWith("/magicflu/html/image")
						|| uri.startsWith("/magicflu/html/js") || uri.endsWith(".swf")) {	
					chain.doFilter(request, response);					
            		return;              		
            	}                  	
				// Any URI containing "register" passes, so the registration flow works before
				// domainName is set.
				if (uri.indexOf("license.jsp") > -1 || uri.indexOf("register") > -1) {
					chain.doFilter(request, response);
					return;
				}
				SystemConfig config = SystemConfig.getInstance();
				// With a blank SQL Server name, everything except the initdb and install paths is
				// sent to the database setup page; the Oracle block below does the same with its
				// own page.
				if ("MsSql".equals(config.getProperty("databaseType"))) {
					String sn = config.getProperty("mssql.serverName");
					if (sn == null || sn.trim().equals("")) {
						if (!uri.startsWith("/magicflu/initdb") && !uri.startsWith("/magicflu/html/install")) {
							hrp.sendRedirect("/magicflu/html/install/dbconfig.jsp");
							return;
						} else {
							chain.doFilter(request, response);
							return;
						}
					}
				}
				if ("Oracle".equals(config.getProperty("databaseType"))) {
					String sn = config.getProperty("oracle.serverName");
					if (sn == null || sn.trim().equals("")) {
						if (!uri.startsWith("/magicflu/initdb") && !uri.startsWith("/magicflu/html/install")) {
							hrp.sendRedirect("/magicflu/html/install/orclconfig.jsp");
							return;
						} else {
							chain.doFilter(request, response);
							return;
						}
					}
				}
				String domainName = config.getProperty("domainName");
				// A blank domainName means the server is not registered: offline mode ("nc") shows
				// the welcome page, connection tests and activation pass, and all else goes to the
				// remote registration page with this server's name URL-encoded.
				if (domainName == null || domainName.trim().equals("")) {
					if("nc".equals(SystemConfig.getInstance().getProperty("internetStatus"))){
						hrp.sendRedirect("/magicflu/html/welcome.jsp");
						return;
					}
					if(uri.indexOf("testcon.jsp") > -1 || uri.indexOf("testproxy.jsp") > -1)
					{
						chain.doFilter(request, response);
					}
					else if (uri.indexOf("/activate") > -1 || uri.indexOf("activation.jsp") > -1) {
						chain.doFilter(request, response);
					}else{
						String serviceUrl = "http://" + config.getProperty("domainServer") + "/mfservice/html/apps/www/register.jsp?mvmAddr="
								+ URLEncoder.encode(PlatformUtil.getMagicfluServerName(hr), "UTF-8");
						hrp.sendRedirect(serviceUrl);
					}
					return;
				}
				// 禁止缓存
				if (uri.startsWith("/magicflu/service") || uri.indexOf(".jsp") > -1) {
					// Numeric record URLs that are not attachment or export URLs get no-cache
					// headers; every service or JSP URI then also gets max-age=1 through
					// addHeader, so those record responses carry two Cache-Control headers.
					if(!((p1.matcher(uri)).matches()) && !(pa.matcher(uri)).matches() && !(p.matcher(uri)).matches())
					{
						if((p2.matcher(uri)).matches())
						{
							hrp.addHeader("Cache-Control", "private,no-cache,no-store,max-age=0");
							hrp.addHeader("Pragma", "no-cache");
							hrp.addDateHeader("Expires", 0);
						}
					}
					hrp.addHeader("Cache-Control", "max-age=1,must-revalidate");
				}
				// A user known only by a digital ID in the session gets a SecurityContext built on
				// first visit, stored in both the session and the request so later requests reuse
				// it.
				if (uri.indexOf("myapps.jsp") > -1) {
					String digitalID = (String)hr.getSession().getAttribute("CURRENT_USER_DIGITALID");
					if(digitalID != null){
						SecurityContext sc = null;
						if ((sc = (SecurityContext) hr.getSession().getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT)) == null) {
							sc = SecurityContext.buildFromRequest(hr);
							sc.setLocale(TransactionContext.getCurrentI18N());
							sc.setUserId(digitalID);
							sc.setUserName((String)hr.getSession().getAttribute("CURRENT_USER_NICKNAME"));
							AvailableFormsManager.setManager(hr, sc);
							hr.getSession().setAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT, sc);
							hr.setAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT, sc);
							hr.setAttribute("CURRENT_USER_DIGITALID", digitalID);
							hr.setAttribute("CURRENT_USER_NICKNAME", hr.getSession().getAttribute("CURRENT_USER_NICKNAME"));
	                        
						}
					}
                }
				chain.doFilter(request, response);
			} catch (Exception ex) {
				throw new ServletException(ex);
			} finally {
				// Runs after early returns and exceptions too, so no request leaves its context on
				// the pooled thread.
				TransactionContext.close();
				TransactionContext.clearThreadLocal();
				FormTracker.clear();
			}
		}
	}
	
	/**
	 * Returns the value of the first cookie with the given name; a null array or no match returns
	 * defaultValue, e.g. no i18next cookie gives "zh-CN".
	 */
	public static String getCookieValue(Cookie[] cookies, String cookieName, String defaultValue) {		 
		if (cookies == null) {  
			return defaultValue;  
		}		
		for (int i = 0; i < cookies.length; i++) {  
			Cookie cookie = cookies[i];  
			if (cookieName.equals(cookie.getName()))  
				return (cookie.getValue());  
		}  
		    return (defaultValue); 
	}


}
