/*
 * Answers requests with maintenance pages while SystemLock reports an upgrade, a restore or a
 * backup, and otherwise passes them down the chain. An upgrade is checked first and wins over the
 * other two states: every request gets an HTML page that reloads the same URL after five seconds.
 * During a restore or backup, service calls under the backups path still pass, except the operate
 * path, which gets an HTML notice. Other service calls get a plain-text 403, and all remaining
 * pages get an HTML notice.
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

public final class BackupLockFilter implements Filter {
    
	 private javax.servlet.FilterConfig filterConfig = null;
    
	 public void init(javax.servlet.FilterConfig filterConfig) throws javax.servlet.ServletException {
		 this.filterConfig = filterConfig;
	 }
	
	 public void destroy()
	 {
	     this.filterConfig = null;
	 } 

	 public void doFilter(ServletRequest request, ServletResponse response,FilterChain chain) throws IOException, ServletException
	 {
        // Before init or after destroy the filter returns without calling the chain, so the client
        // receives an empty response.
        if(filterConfig == null) {
            return;
        } else {
        	try {
        		HttpServletRequest hr = (HttpServletRequest)request;
        		HttpServletResponse hrp = (HttpServletResponse)response;
        		String uri = hr.getRequestURI();
        		if(SystemLock.isUpgrading()){
        			hrp.setCharacterEncoding("UTF-8");
					hrp.setContentType("text/html");
            		
            		// The refresh target is the full request URL plus its query string, so the
            		// same page is retried; it is escaped because it sits inside a double-quoted
            		// attribute.
            		String htmlHead = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />" +
            				"<meta http-equiv=\"refresh\" content=\"5; url=" + escapeHtml(getUrl(hr)) + "\" />"  +
            				"<title>系统正在升级</title><body>";
            		String htmlTail = "</body></html>";
            		hrp.getWriter().write(htmlHead+"<p><div style=\"color:red\">系统正在升级 需要几分钟至十几分钟时间 请您不要停止服务或关闭电脑</div></p>"+htmlTail);
            		return;
        		}
        		else if(SystemLock.isRestoring() || SystemLock.isBackuping()){
        			// Backup endpoints other than operate fall through to the chain below, so they
        			// stay reachable while the lock is held.
        			if(uri.startsWith("/magicflu/service/backups")){
        				if(uri.startsWith("/magicflu/service/backups/operate")){
        					hrp.setCharacterEncoding("UTF-8");
    						hrp.setContentType("text/html");
                    		
                    		String htmlHead = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /><title>系统正在维护</title><body>";
                    		String htmlTail = "</body></html>";
                    		hrp.getWriter().write(htmlHead+"<p><div style=\"color:red\">系统正在备份或还原数据库，请您稍后再试</div></p>"+htmlTail);
                    		return;
        				}
        			}
        			else{
        				hrp.setCharacterEncoding("UTF-8");
        				if(uri.startsWith("/magicflu/service")){
        					hrp.setContentType("text/plain");
        					// Service calls get a 403 with plain text instead of an HTML page, so
        					// callers can tell the request was refused.
        					hrp.setStatus(HttpServletResponse.SC_FORBIDDEN);
        					hrp.getWriter().write("系统正在备份或还原数据库，请您稍后再试");
        				}
        				else{
        					hrp.setContentType("text/html");
                    		String htmlHead = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /><title>系统正在维护</title><body>";
                    		String htmlTail = "</body></html>";
                    		hrp.getWriter().write(htmlHead+"<p><div style=\"color:red\">系统正在备份或还原数据库，请您稍后再试</div></p>"+htmlTail);
        				}
        				return;
        			}
        		}
    		    chain.doFilter(request, response);
        	} catch (Exception ex){
        		// Any failure, including one thrown further down the chain, reaches the container
        		// as a ServletException.
        		throw new ServletException(ex);
        	}
        }
	}

	public String getUrl(HttpServletRequest req) { 
	    String reqUrl = req.getRequestURL().toString(); 
	    String queryString = req.getQueryString();
	    if (queryString != null) { 
	        reqUrl += "?"+queryString; 
	    } 
	    return reqUrl; 
	}

	// Escapes a value for use inside a double-quoted HTML attribute
	private static String escapeHtml(String s) {
		// The ampersand must be replaced first; otherwise the entities made by the later
		// replacements would be escaped again, turning a quote into &amp;quot;.
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
