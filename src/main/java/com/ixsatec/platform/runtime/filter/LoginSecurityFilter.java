/*
 * Authenticates each request as a servlet filter. It reads the user's digital ID from the HTTP
 * session and, when that is absent, tries a remember-me cookie pair, opens certain pages to
 * anonymous users, or lets checkSpace choose between anonymous access and a login redirect based
 * on a workspace. Once an ID is known, a SecurityContext is taken from the session or built and
 * cached there, copied into request attributes and handed to TransactionContext before the chain
 * continues. Users flagged to change their password are redirected to the forced-change page.
 * Requests for the form main page are steered to a concrete workspace.
 */
package com.ixsatec.platform.runtime.filter;

import com.ixsatec.platform.ext.form.AvailableFormsManager;
import com.ixsatec.platform.helper.MessageBundle;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.LocalLoginServlet;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.user.User;
import com.ixsatec.platform.workspace.Workspace;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Random;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class LoginSecurityFilter implements Filter
{
	/**
	 * Attribute key for the SecurityContext in two scopes: the session, where it is cached across
	 * requests, and the request, where it is set again on every pass.
	 */
	public static String CURRENT_SECURITYCONTEXT = "CURRENT_SECURITYCONTEXT";

	/**
	 * Set by init and cleared by destroy; doFilter checks it so that no work is done outside the
	 * filter's lifecycle.
	 */
	private FilterConfig filterConfig = null;

	public void init(FilterConfig filterConfig) throws ServletException
	{
		this.filterConfig = filterConfig;
	}

	public void destroy()
	{
		filterConfig = null;
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException
	{
		// Before init or after destroy, the request is dropped without calling the chain, so
		// neither later filters nor the servlet see it.
		if (filterConfig == null)
			return;

		try
		{
			HttpServletRequest hr = (HttpServletRequest) request;

			// getSession() creates a session when none exists. The session attribute is what marks
			// a visitor as logged in or already made anonymous.
			String digitalID = (String) hr.getSession().getAttribute("CURRENT_USER_DIGITALID");
			String uri = hr.getRequestURI();

			// 未登录的访问者可以打开登录页面及其出错页面（否则又被转到登录页面）
			if (digitalID == null && uri.matches("/magicflu/html/(login|login-all|loginError|adminloginError)\\.jsp"))
			{
				chain.doFilter(request, response);
				return;
			}

			// For license.jsp with no domainName configured (null or blank), the session is marked
			// as "admin" so the page can be reached. When a domainName is set, the normal checks
			// below apply.
			if (uri.indexOf("license.jsp") > -1)
			{
				String domainName = SystemConfig.getInstance().getProperty("domainName");
				if (domainName == null || domainName.trim().equals("")) 
				{
					digitalID = "admin";
					hr.getSession().setAttribute("CURRENT_USER_DIGITALID", digitalID);
				}
			}

			if (digitalID == null)
			{
				String remberMe = DefaultFilter.getCookieValue(hr.getCookies(), "MFREMBERME", null);
				String remembered = DefaultFilter.getCookieValue(hr.getCookies(), "MFDIGITALID", null);
				// The MFREMBERME cookie must equal the token recomputed from the account in
				// MFDIGITALID. A missing MFREMBERME fails the check, and a null token from
				// rememberToken never equals a present cookie.
				if (remberMe != null && remberMe.equals(rememberToken(remembered)))
				{
					digitalID = remembered;
					hr.getSession().setAttribute("CURRENT_USER_LOCAL", digitalID);
					hr.getSession().setAttribute("CURRENT_USER_DIGITALID", digitalID);

					// The nickname comes from the first user whose account matches. Any failure,
					// including no match, leaves it null rather than rejecting the remembered
					// login.
					String nickName = null;
					try
					{
						URIInstance inst = new URIInstance();
						inst.addParam("start", "0");
						inst.addParam("limit", "-1");
						inst.addParam("bq", "(account,eq," + digitalID + ")");
						ItemFeed feed = new User().getContext().find(inst);
						new User().getContext().close();
						User user = (User) feed.getItems().get(0);
						nickName = user.getName();
					}
					catch (Exception ex)
					{
						;
					}
					hr.getSession().setAttribute("CURRENT_USER_NICKNAME", nickName);
				}
				else
				{
					String customDir = SystemConfig.getInstance().getProperty("customDir");
					// indexOf(customDir) > 0 means a URI that starts with customDir does not
					// match. The visitor is sent back to the same URI with retry=true and SSO
					// enabled; for example, query "a=1" becomes "?a=1&retry=true".
					if (customDir != null && uri.indexOf(customDir) > 0)
					{
						hr.getSession().setAttribute("enableSSO", "true");
						String qs = hr.getQueryString();
						if (qs == null || qs.trim().length() == 0)
							qs = "?retry=true";
						else
						{
							qs = qs + "&retry=true";
							qs = "?" + qs;
						}

						((HttpServletResponse) response).sendRedirect(uri + qs);
						return;
					}

					// Same SSO retry redirect, but any original query string is dropped.
					if (uri.indexOf("addRecordWebPage.jsp") > -1)
					{
						hr.getSession().setAttribute("enableSSO", "true");
						((HttpServletResponse) response).sendRedirect(uri + "?retry=true");
						return;
					}
					else if (uri.indexOf("addRecordService.jsp") > -1)
					{
						// The add-record service and the search page are opened to anonymous users
						// without consulting any workspace.
						hr.getSession().setAttribute("enableSSO", null);
						hr.getSession().setAttribute("CURRENT_USER_LOCAL", "anonymous");
						hr.getSession().setAttribute("CURRENT_USER_DIGITALID", "anonymous");
						hr.getSession().setAttribute("CURRENT_USER_NICKNAME",
								MessageBundle.getMessage("role.anonymous", SystemConfig.getLocale()));

						digitalID = "anonymous";
					}
					else if (uri.indexOf("mofangsearch.jsp") > -1)
					{
						hr.getSession().setAttribute("enableSSO", null);
						hr.getSession().setAttribute("CURRENT_USER_LOCAL", "anonymous");
						hr.getSession().setAttribute("CURRENT_USER_DIGITALID", "anonymous");
						hr.getSession().setAttribute("CURRENT_USER_NICKNAME",
								MessageBundle.getMessage("role.anonymous", SystemConfig.getLocale()));

						digitalID = "anonymous";
					}
					else if (uri.startsWith("/magicflu/service/s/json"))
					{
						// spaceId 取自 URI 路径
						String[] parts = uri.split("/");
						// Splitting "/magicflu/service/s/json/X" on "/" gives ["", "magicflu",
						// "service", "s", "json", "X"], so index 5 is the workspace segment. A
						// shorter URI throws ArrayIndexOutOfBoundsException, which the outer catch
						// wraps.
						String spaceId = parts[5];
						digitalID = this.checkSpace(uri, spaceId, hr, (HttpServletResponse) response);
						// A null from checkSpace means it has already redirected or sent an error,
						// so the chain must not run.
						if (digitalID == null)
						{
							return;
						}
					}
					else if (uri.startsWith("/magicflu/service/s/"))
					{
						// spaceId 取自 URI 路径
						String[] parts = uri.split("/");
						// Here "/magicflu/service/s/X" splits with the workspace segment at index
						// 4.
						String spaceId = parts[4];
						digitalID = this.checkSpace(uri, spaceId, hr, (HttpServletResponse) response);
						if (digitalID == null)
						{
							return;
						}
					}
					else
					{
						// 设置匿名用户
						String spaceId = request.getParameter("spaceId");
						// The parameter may be null; checkSpace passes it through
						// Workspace.getFirstWorkspaceId before deciding.
						digitalID = this.checkSpace(uri, spaceId, hr, (HttpServletResponse) response);
						if (digitalID == null)
						{
							return;
						}
					}
				}
			}

			if (digitalID != null)
			{
				if ("anonymous".equals(digitalID))
				{
					String customDir = SystemConfig.getInstance().getProperty("customDir");
					// On the custom directory, an anonymous user loses the cached SecurityContext
					// and request identity and is redirected with retry=true and SSO enabled, the
					// same way as an unknown visitor.
					if (customDir != null && uri.indexOf(customDir) > 0)
					{
						hr.getSession().setAttribute(CURRENT_SECURITYCONTEXT, null);
						hr.setAttribute("CURRENT_USER_DIGITALID", null);
						hr.setAttribute("CURRENT_USER_NICKNAME", null);
						hr.getSession().setAttribute("enableSSO", "true");
						String qs = hr.getQueryString();
						if (qs == null || qs.trim().length() == 0)
						{
							qs = "?retry=true";
						}
						else
						{
							qs = qs + "&retry=true";
							qs = "?" + qs;
						}
						((HttpServletResponse) response).sendRedirect(uri + qs);
						return;
					}
				}

				SecurityContext sc = null;
				// The context is built once per session. Later requests reuse it as cached, so its
				// user ID and name are those present when it was built.
				if ((sc = (SecurityContext) hr.getSession().getAttribute(CURRENT_SECURITYCONTEXT)) == null)
				{
					sc = SecurityContext.buildFromRequest(hr);
					sc.setLocale(TransactionContext.getCurrentI18N());
					sc.setUserId(digitalID);
					sc.setUserName((String) hr.getSession().getAttribute("CURRENT_USER_NICKNAME"));

					AvailableFormsManager.setManager(hr, sc);

					hr.getSession().setAttribute(CURRENT_SECURITYCONTEXT, sc);
					hr.setAttribute(CURRENT_SECURITYCONTEXT, sc);
					hr.setAttribute("CURRENT_USER_DIGITALID", digitalID);
					hr.setAttribute("CURRENT_USER_NICKNAME", hr.getSession().getAttribute("CURRENT_USER_NICKNAME"));
				}
				else
				{
					hr.setAttribute(CURRENT_SECURITYCONTEXT, sc);
					hr.setAttribute("CURRENT_USER_DIGITALID", digitalID);
					hr.setAttribute("CURRENT_USER_NICKNAME", hr.getSession().getAttribute("CURRENT_USER_NICKNAME"));
				}

				// Published on every request, whether built or reused, so downstream code can
				// obtain the current context from TransactionContext.
				TransactionContext.setSecurityContext(sc);

				if (sc.isChangeIt())
				{
					// While a password change is pending, only the password-modify service and the
					// forced-change page pass through. Everything else is redirected with the
					// original URI and query URL-encoded; for example, /a/b?x=1 becomes
					// service=%2Fa%2Fb%3Fx%3D1.
					if (uri.indexOf("/passwords/modify/") > 0 || uri.indexOf("forceChangePassword.jsp") > 0)
					{
						chain.doFilter(request, response);
						return;
					}
					else
					{
						String qs = hr.getQueryString();
						qs = qs == null ? "" : ("?" + qs);
						((HttpServletResponse) response).sendRedirect("/magicflu/html/user/forceChangePassword.jsp?service="
								+ URLEncoder.encode(uri + qs, "UTF-8"));
						return;
					}
				}
			}

			if (!"admin".equals(digitalID) && uri.indexOf("logout.jsp") < 0)
			{

			}

			if (uri.equals("/magicflu/html/form/main.jsp"))
			{
				// 判断需不需要重定向
				HttpServletResponse hrp = (HttpServletResponse) response;
				String spaceId = request.getParameter("spaceId");

				// A missing, blank or all-zero spaceId goes to the app list. The millisecond
				// timestamp makes each redirect URL distinct.
				if (spaceId == null || spaceId.trim().length() == 0
						|| "00000000-0000-0000-0000-000000000000".equals(spaceId))
				{
					hrp.sendRedirect("/magicflu/html/mvm/myapps.jsp" + "?t=" + new Date().getTime());
					return;
				}
				else
				{
					String redirect = request.getParameter("redirect");
					// Without redirect, the spaceId is resolved first. A null result yields an
					// access-denied page; otherwise the browser is sent back with redirect=true,
					// so the second pass skips this branch.
					if (redirect == null)
					{
						spaceId = Workspace.getFirstWorkspaceId(spaceId);
						if (spaceId == null)
						{
							response.setCharacterEncoding("UTF-8");
							response.setContentType("text/html;charset=UTF-8");
							response.getWriter().println("<html>\n<head>\n" + "<title>拒绝访问</title>\n"
									+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>\n"
									+ "</head>\n" + "<body>\n");
							response.getWriter().println(
									"<div style=\"color:red\">系统当前没有您有权限访问的空间 请与系统管理员联系。</div>\n");
							response.getWriter().println("</body>\n</html>");
							return;
						}
						else
						{
							hrp.sendRedirect("/magicflu/html/form/main.jsp?spaceId=" + spaceId + "&redirect=true");
							request.setAttribute("firstSpaceId", spaceId);
						}
					}
				}
			}

			chain.doFilter(request, response);
			return;
		}
		catch (Exception ex)
		{
			// Any exception, including a bad URI split, is printed and rethrown as a
			// ServletException for the container to handle.
			ex.printStackTrace();
			throw new ServletException(ex);
		}
	}

	/**
	 * Decides the outcome for a visitor with no login. It returns "anonymous" without touching the
	 * session when no workspace resolves (null or "-1"). It marks the session and request
	 * anonymous when the loaded workspace allows it. Otherwise it redirects to login-all.jsp and
	 * returns null; a random number makes each redirect URL distinct.
	 */
	protected String checkSpace(String uri, String spaceId, HttpServletRequest hr, HttpServletResponse response)
	{
		try
		{
			Workspace ws = new Workspace();
			spaceId = Workspace.getFirstWorkspaceId(spaceId);
			if (spaceId == null || spaceId.trim().equals("-1"))
			{
				return "anonymous";
			}

			ws.setId(spaceId);
			try
			{
				ws = (Workspace) ws.getContext().load(ws);
			}
			finally
			{
				// The context is closed in finally, so it is released even when load throws.
				ws.getContext().close();
			}

			// A workspace whose id is null after loading is treated as not found, so the login
			// redirect carries no spaceId.
			if (ws.getId() == null)
			{
				// 显示登录界面
				if ("true".equals(SystemConfig.getInstance().getProperty("enableSSO")))
				{
					hr.getSession().setAttribute("enableSSO", "true");
				}
				response.sendRedirect("/magicflu/html/login-all.jsp?" + "&anonymousDisabled="
						+ new Random().nextLong());
				return null;
			}
			else if (ws.enableAnonymous())
			{
				hr.getSession().setAttribute("enableSSO", null);
				hr.getSession().setAttribute("CURRENT_USER_LOCAL", "anonymous");
				hr.getSession().setAttribute("CURRENT_USER_DIGITALID", "anonymous");
				hr.getSession().setAttribute("CURRENT_USER_NICKNAME",
						MessageBundle.getMessage("role.anonymous", SystemConfig.getLocale()));
				hr.setAttribute("CURRENT_USER_DIGITALID", "anonymous");
				hr.setAttribute("CURRENT_USER_NICKNAME",
						MessageBundle.getMessage("role.anonymous", SystemConfig.getLocale()));
				hr.setAttribute("roleOfUser", "anonymous");
				return "anonymous";
			}
			else
			{
				// 显示登录界面
				if ("true".equals(SystemConfig.getInstance().getProperty("enableSSO")))
				{
					hr.getSession().setAttribute("enableSSO", "true");
				}
				response.sendRedirect("/magicflu/html/login-all.jsp?" + "spaceId="
						+ spaceId + "&anonymousDisabled=" + new Random().nextLong());
				return null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// sendError on an already committed response throws IllegalStateException, hence the
			// check. The null return tells doFilter to stop.
			if (!response.isCommitted())
			{
				try
				{
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
			return null;
		}
	}

	/**
	 * 记住我的Cookie中账号应有的令牌，由账号和保存的密码摘要算出（管理员的密码在系统配置中）
	 */
	private static String rememberToken(String account)
	{
		// The administrator accounts, "admin" or the domain-qualified admin address, use the
		// configured adminPassword. Other accounts use the first matching user's stored password.
		// A failed lookup, including no match, returns null, which makes the remember-me
		// comparison fail.
		String password = SystemConfig.getInstance().getProperty("adminPassword");
		if (!"admin".equals(account) && !("admin@" + SystemConfig.getInstance().getProperty("domainName")
				+ ".vendor.example").equals(account))
		{
			try
			{
				URIInstance inst = new URIInstance();
				inst.addParam("start", "0");
				inst.addParam("limit", "1");
				inst.addParam("bq", "(account,eq," + account + ")");
				ItemFeed feed = new User().getContext().find(inst);
				new User().getContext().close();
				password = ((User) feed.getItems().get(0)).getPassword();
			}
			catch (Exception ex)
			{
				return null;
			}
		}
		return LocalLoginServlet.rememberToken(account, password);
	}
}
