/*
 * Redirects a shortcut URL to the form main page of the workspace whose shortcut matches the last
 * path segment of the request URI.
 */
package com.ixsatec.platform.workspace;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WorkspaceRedirectServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String uri=request.getRequestURI();
		// For /ws/sales the shortcut is sales; a trailing slash gives an empty shortcut.
		String shortcut=uri.substring(uri.lastIndexOf("/")+1);
		Workspace w=new Workspace();
		w.setShortcut(shortcut);
		w=(Workspace)w.getContext().load(w);
		response.sendRedirect("/magicflu/html/form/main.jsp?spaceId="+w.getId()+"&redirect=true");
	}
	/**
	 * POST requests are accepted and get no handling.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
	}
}
