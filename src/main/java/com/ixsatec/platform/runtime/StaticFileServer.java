/*
 * Serves one crawled resource chosen by the numeric rid parameter, either streaming its stored
 * bytes or redirecting the browser to its saved file under the crawl HTML directory.
 */
package com.ixsatec.platform.runtime;

import com.ixsatec.platform.ext.form.crawl.db.CrawlDBOperations;
import com.ixsatec.platform.ext.form.crawl.db.ResourceIndex;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StaticFileServer extends HttpServlet implements Servlet {
	static final long serialVersionUID = 1L;
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A missing or non-numeric rid makes Integer.parseInt throw NumberFormatException before
		// any lookup.
		ResourceIndex ri = CrawlDBOperations.getOperations().getResourceById(Integer.parseInt(request.getParameter("rid")));
		
		if(ri.getData() != null) {
			String type = getServletContext().getMimeType(ri.getSavePath());
			// The type comes from the save path's extension; with no match, no content type is
			// set.
			if(type != null) response.setContentType(type);
			response.getOutputStream().write(ri.getData());
		} else {
			String rurl = ri.getSavePath();
			response.sendRedirect("/magicflu/html/crawl" + rurl);
		}
	}
}
