/*
 * Completes registration on a GET. It copies the domainName, digitalID, nickName and passportID
 * request parameters into SystemConfig as the owner settings and marks the internet status as ok.
 * It then saves, registers the instance under the owner id and local port, and redirects to the
 * form index page; POST does nothing.
 */
package com.ixsatec.platform.runtime;

import com.ixsatec.platform.runtime.client.ServiceClient;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FinishRegisterServlet extends HttpServlet implements Servlet {
	static final long serialVersionUID = 1;

	/**
	 * @see Servlet#doGet(ServletRequest, ServletResponse)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		SystemConfig config = SystemConfig.getInstance();
		config.setProperty("domainName", request.getParameter("domainName"));
		config.setProperty("ownerId", request.getParameter("digitalID"));
		config.setProperty("ownerNickName", request.getParameter("nickName"));
		config.setProperty("ownerPassport", request.getParameter("passportID"));
		config.setProperty("internetStatus", "ok");
		config.save();
		// The owner id is read back from config, so registration uses the digitalID value set
		// above.
		ServiceClient.registerInst(config.getProperty("ownerId"),SystemConfig.getInstance().getProperty("localPort"),true);
		response.sendRedirect("/magicflu/html/form/index.jsp");
	}

	/**
	 * @see Servlet#doPost(ServletRequest, ServletResponse)
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
	}
}
