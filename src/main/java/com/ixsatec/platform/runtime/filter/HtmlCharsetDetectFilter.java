/*
 * Sets a detected charset on static HTML pages served from /sites/compiled/, leaving every other
 * request untouched. For .html, .htm, .xhtml and .shtml files it runs the chain against a wrapper
 * that collects the body into a byte buffer. CharsetDetector then reads those bytes, and the real
 * response gets a text/html Content-Type naming that charset before the bytes are written and the
 * stream is closed.
 */
package com.ixsatec.platform.runtime.filter;

import com.ixsatec.platform.ext.exchange.CharsetDetector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HtmlCharsetDetectFilter implements Filter {

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest servletRequest = (HttpServletRequest)req;
		HttpServletResponse servletResponse = (HttpServletResponse)res;
		String uri = servletRequest.getRequestURI();
		if(uri.indexOf("/sites/compiled/") < 0){
			chain.doFilter(req, res);
			return;
		}
		if (!uri.endsWith(".html") && !uri.endsWith(".htm") && !uri.endsWith(".xhtml") && !uri.endsWith(".shtml")) {
			chain.doFilter(req, res);
		}
		else{
			// The whole page body is held in memory, so memory use grows with page size.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			HtmlResponseWrapper wrappedResponse = new HtmlResponseWrapper(servletResponse, baos);
			chain.doFilter(servletRequest, wrappedResponse);
			
			byte[] bytes = baos.toByteArray();
			
			// The charset can only be known once the chain has finished, which is why the header
			// is set here, before the buffered bytes are written.
			String charset = CharsetDetector.detect(new ByteArrayInputStream(bytes));
			servletResponse.setContentType("text/html; charset=" + charset);
			
			ServletOutputStream sos = servletResponse.getOutputStream();
			sos.write(bytes);
			sos.flush();
			sos.close();
		}
	}
	
	/**
	 * Keeps no configuration or state, so init and destroy have nothing to do.
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void destroy() {
	}
}
