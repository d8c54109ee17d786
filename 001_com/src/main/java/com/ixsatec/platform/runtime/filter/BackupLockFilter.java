/*
 * While SystemLock reports a lock, turns away every request except those under
 * /magicflu/service/backups. Service calls get a 403 plain-text notice and all other URIs get an
 * HTML maintenance page. When there is no lock, the request goes on down the chain. init stores
 * the filter config and destroy clears it, and doFilter does nothing at all while that field is
 * null.
 */
package com.ixsatec.platform.runtime.filter;

import com.ixsatec.platform.ext.backup.SystemLock;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 备份还原Lock Filter.
 * 
 */
public final class BackupLockFilter implements Filter {

	private FilterConfig filterConfig = null;

	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
	}

	public void destroy() {
		this.filterConfig = null;
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		// Before init or after destroy the request is dropped: no body is written and the chain is
		// not continued.
		if (this.filterConfig == null) {
			return;
		}

		try {
			HttpServletRequest hr = (HttpServletRequest) request;
			HttpServletResponse hrp = (HttpServletResponse) response;

			String uri = hr.getRequestURI();
			// The backups prefix is exempt so backup and restore calls still work during the lock;
			// it is tested before the wider /magicflu/service check below.
			if (SystemLock.isLocked() && !uri.startsWith("/magicflu/service/backups")) {

				// Set before getWriter so the Chinese message text is encoded as UTF-8.
				hrp.setCharacterEncoding("UTF-8");
				if (uri.startsWith("/magicflu/service")) {
					hrp.setContentType("text/plain");
					hrp.setStatus(HttpServletResponse.SC_FORBIDDEN);
					hrp.getWriter().write("系统正在备份或还原数据库，请您稍后再试");
					return;
				}

				// Browser pages get a 200 HTML page rather than a 403, because only the service
				// branch sets a status.
				hrp.setContentType("text/html");
				String htmlHead = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /><title>系统正在维护</title><body>";
				String htmlTail = "</body></html>";
				hrp.getWriter()
						.write(htmlHead
								+ "<p><div style=\"color:red\">系统正在备份或还原数据库，请您稍后再试</div></p>"
								+ htmlTail);
				return;
			}

			chain.doFilter(request, response);

		} catch (Exception ex) {
			// Any failure, including the cast of a non-HTTP request, reaches the container as a
			// ServletException.
			throw new ServletException(ex);
		}
	}
}
