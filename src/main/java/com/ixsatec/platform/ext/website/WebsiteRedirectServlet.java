/*
 * Redirects a short website link to the site's compiled home page, finding the site by the last
 * path segment of the request URI.
 */
package com.ixsatec.platform.ext.website;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebsiteRedirectServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
       
    
    public WebsiteRedirectServlet() {
        super();
    }

	
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String uri=request.getRequestURI();
		
		// For /x/news the shortcut is news; a URI that ends in a slash yields an empty shortcut.
		String shortcut=uri.substring(uri.lastIndexOf("/")+1);
		Website w=new Website();
		w.setShortcut(shortcut);
		w=(Website)w.getContext().load(w);
		
		response.sendRedirect("/magicflu/html/sites/compiled/"+w.getId()+"/"+w.getHomePage());
	}

	
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
	
	}

}
