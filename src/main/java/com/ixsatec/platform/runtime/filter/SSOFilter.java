/*
 * Passes each request straight down the chain, but only between init and destroy. It also holds
 * the names of the user session attributes and a current-user service URL.
 */
package com.ixsatec.platform.runtime.filter;

import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * SSO Filter.
 * 
 */
public class SSOFilter implements Filter {

	/**
	 * Built once when the class loads, from the domainServer setting, so later changes to that
	 * setting do not reach it.
	 */
	public static final String CURRENT_USER_SERVICE_URL = "http://"
			+ SystemConfig.getInstance().getProperty("domainServer")
			+ "/mfservice/service/current";
	public static final String CURRENT_USER_DIGITALID = "CURRENT_USER_DIGITALID";
	public static final String CURRENT_USER_NICKNAME = "CURRENT_USER_NICKNAME";
	public static final String CURRENT_USER_LOCAL = "CURRENT_USER_LOCAL";
	private FilterConfig filterConfig = null;
	private SystemConfig config = SystemConfig.getInstance();

	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;

	}

	public void destroy() {
		this.filterConfig = null;
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		// Requests before init or after destroy are dropped without calling the chain.
		if (this.filterConfig == null) {
			return;
		}

		try {
			chain.doFilter(request, response);

		} catch (Exception ex) {
			// Any exception from the chain is rethrown wrapped in a ServletException.
			throw new ServletException(ex);
		}
	}

}
