/*
 * Handles the setup form for the domain server address. A POST with action=setDomainServer checks
 * and tests the address, stores it in SystemConfig, then fetches and saves the server's domainId.
 * On success the browser is redirected to the form index page. On any failure the request is
 * forwarded back to the setup page with the address and a URL-encoded message; GET does nothing.
 */
package com.ixsatec.platform.runtime;

import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.PlatformUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminServlet extends HttpServlet implements Servlet {
	static final long serialVersionUID = 1;

	public static final String JSLOCATION = "JSLOCATION";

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

		// Any other action value, or none, leaves the response empty.
		if ("setDomainServer".equals(action)) {
			String dns = request.getParameter("domainServer");
			String message = null;
			if (dns == null || dns.trim().equals("")) {
				message = URLEncoder.encode("企业管理器地址不能为空", "UTF-8");
			} else {
				dns = dns.trim();
				// The address goes into config before the connectivity test, is saved only if the
				// test passes, and is cleared again if it fails.
				config.setProperty("domainServer", dns);

				if (!PlatformUtil.testInternetConnection(true)) {
					message = URLEncoder.encode("无法连接到企业管理器", "UTF-8");
					config.setProperty("domainServer", null);
				} else {
					config.save();
				}

				// This version check runs even after the first test failed, and its message then
				// replaces the earlier one; a failure here clears and saves the address.
				if (!PlatformUtil
						.testConnection("http://" + dns + "/mfservice/html/version.jsp")) {
					message = URLEncoder.encode("请下载安装最新版企业管理器", "UTF-8");
					config.setProperty("domainServer", null);
					config.save();
				}

			}
			if (message == null) {
				InputStream is = null;
				try {
					// Reached only when no message was set, so domainServer holds the trimmed
					// address that passed both checks.
					URL url = new URL("http://"
							+ SystemConfig.getInstance()
									.getProperty("domainServer")
							+ "/mfservice/service/domainId");
					HttpURLConnection con = (HttpURLConnection) url
							.openConnection();
					// Timeouts of one second to connect and three to read keep a slow server from
					// stalling the form; any failure forwards back with a retry message.
					con.setConnectTimeout(1000);
					con.setReadTimeout(3000);
					is = con.getInputStream();
					BufferedReader br = new BufferedReader(
							new InputStreamReader(is, "UTF-8"));
					// The first line of the reply is taken as the domain id and saved at once.
					String domainId = br.readLine();
					config.setProperty("domainId", domainId);
					config.save();

				} catch (Exception ex) {
					message = URLEncoder.encode("无法获取企业管理器标识，请重试",
							"UTF-8");
					RequestDispatcher rd = request
							.getRequestDispatcher("/html/setdomainserver.jsp?domainServer="
									+ dns + "&message=" + message);
					rd.forward(request, response);
					return;
				} finally {
					closeStream(is);
				}
				response.sendRedirect("/magicflu/html/form/index.jsp");
			} else {
				RequestDispatcher rd = request
						.getRequestDispatcher("/html/setdomainserver.jsp?domainServer="
								+ dns + "&message=" + message);
				rd.forward(request, response);
			}

		}
	}

	/**
	 * A null stream is skipped and close errors are only printed, so the finally block above never
	 * throws.
	 */
	protected static void closeStream(InputStream is) {
		try {
			if (is != null) {
				is.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
