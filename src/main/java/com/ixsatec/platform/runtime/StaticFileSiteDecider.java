/*
 * Picks where a visitor's scripts load from, stores it in the session, then redirects to a start
 * page. Local-network clients, and any install whose internetStatus property is not "ok", get the
 * local "/magicflu" path; others get a URL built from the domainServer and version properties. The
 * target is a given local service URL, else the app list or a workspace main page.
 */
package com.ixsatec.platform.runtime;

import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.PlatformUtil;
import com.ixsatec.platform.workspace.Workspace;

import java.io.IOException;
import java.util.Date;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StaticFileSiteDecider extends HttpServlet implements
		Servlet {
	static final long serialVersionUID = 1L;
	
	public static final String JSLOCATION = "JSLOCATION";
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if(PlatformUtil.isFromLocalNetwork(request.getRemoteAddr())) {
			request.getSession().setAttribute(JSLOCATION, "/magicflu");
		} else {
			// Calling equals on the literal keeps a missing internetStatus property from throwing;
			// it falls to the local path.
			if("ok".equals(SystemConfig.getInstance().getProperty("internetStatus"))) {
				request.getSession().setAttribute(JSLOCATION, "http://" + SystemConfig.getInstance()
						.getProperty("domainServer") + "/" + SystemConfig.getInstance().getProperty("version"));
			} else {
				request.getSession().setAttribute(JSLOCATION, "/magicflu");
			}
		}
		
		String spaceId = request.getParameter("spaceId");
		spaceId = Workspace.getFirstWorkspaceId(spaceId);
		String service = request.getParameter("service");
		// A service URL wins over any workspace only when it is non-blank and LocalLoginServlet
		// accepts it as local.
		if(service != null && service.trim().length() >= 1 && LocalLoginServlet.isLocalService(request, service)) {
			response.sendRedirect(service);
		} else {
			if(spaceId == null || spaceId.trim().length() <= 0) {
				// Appending the current epoch milliseconds makes each redirect URL differ from the
				// previous one.
				response.sendRedirect("/magicflu/html/mvm/myapps.jsp?t=" + (new Date()).getTime());
			} else {
				response.sendRedirect("/magicflu/html/form/main.jsp?spaceId=" + spaceId + "&redirect=true");
			}
		}
	}

}
