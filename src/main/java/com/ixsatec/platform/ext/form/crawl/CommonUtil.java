/*
 * Static helpers for the crawler that turn links found on a page into absolute URLs and derive
 * local file names and paths from resource URLs. fullUrl resolves a link against its page through
 * internalFullUrl and then rebuilds the URL in a normalized form. The name helpers give downloaded
 * resources random names that keep a short alphanumeric extension. createBlankImage and
 * createBlankHtml write placeholder files to a given path.
 */
package com.ixsatec.platform.ext.form.crawl;

import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.UUID;

public class CommonUtil {
	public static boolean isFullUrl(String link) {
		if(link == null)
			return false;
		
		link = link.trim().toLowerCase();
		return link.startsWith("http://") ||
			   link.startsWith("https://") ||
			   link.startsWith("file://");
	}
	
	/**
	 * Falls back to the unnormalized resolved URL if parsing fails; any fragment and user info are
	 * dropped because only protocol, host, port, path and query are reassembled.
	 */
	public static String fullUrl(String pageUrl, String link) {
		String uri = internalFullUrl(pageUrl, link);
				
		if(uri == null) {
			return null;
		}
		
		try {			
			URL url = new URL(uri);
			String host = url.getHost();
			String path = URLDecoder.decode(url.getPath(), "UTF-8");
			
			if(path == null || path.equals("")) path = "/";					
			String query = url.getQuery();
			
			if(query == null || query.equals("")) {
				query = "";
			}else {
				StringBuffer sb = new StringBuffer();					
				String[] vars = query.split("&");
				for(String var : vars) {
					// Each value is decoded and then re-encoded, so "x=a%20b" becomes "x=a+b"; a
					// part with no "=" has its whole text encoded.
					String[] parts = var.split("=", 2);
					if(parts.length < 2 && parts.length > 0) {
						sb.append(URLEncoder.encode(URLDecoder.decode(parts[0], "UTF-8"), "UTF-8") + "&");
					}else {
						String name = parts[0];
						String value = parts[1];
						sb.append(name + "=" + URLEncoder.encode(URLDecoder.decode(value, "UTF-8"), "UTF-8") + "&");
					}
				}
				
				query = sb.toString();
				query = "?" + query.substring(0, query.length() - 1);
			}	
			
			String protocol = url.getProtocol();
			int port = url.getPort();					
			String sport = "";
			// getPort is -1 when the URL gives no explicit port, so default ports stay implicit.
			if(port != -1) sport = ":" + port;
			
			if(path.startsWith("/..")) {
				path = "/a/" + path.substring(1);
			}
			
			uri = protocol + "://" + host + sport + path + query;
		}catch(Exception ex) {
			System.err.println(ex);
		}
		
		return uri;
	}
	
	public static String internalFullUrl(String pageUrl, String link) {
		if(pageUrl == null || link == null) 
			return link;
		
		pageUrl = replaceXmlSpecialCharacters(pageUrl);
		link = replaceXmlSpecialCharacters(link);
		if(isFullUrl(link)) return link;
		
		if(link != null && link.startsWith("?")) {
			int qindex = pageUrl.indexOf('?');
			int len = pageUrl.length();
			
			if(qindex < 0) {
				return pageUrl + link;
			}else if(qindex == len - 1) {
				return pageUrl.substring(0, len - 1) + link;
			}else {
				return pageUrl + "&" + link.substring(1);
			}
		}
		
		if(link == null) 
			return null;
		
		boolean isLinkAbsolute = link.startsWith("/");
		if(!isFullUrl(pageUrl)) {
			pageUrl = "http://" + pageUrl;
		}
		
		int slashIndex = (isLinkAbsolute) ? 
				pageUrl.indexOf("/", 8) : pageUrl.lastIndexOf("/");
				
		if(slashIndex <= 8) {
			pageUrl = pageUrl + "/";
		}else {
			pageUrl = pageUrl.substring(0, slashIndex + 1);
		}
		
		return (isLinkAbsolute) ? pageUrl + link.substring(1) : pageUrl + link;
	}
	
	/**
	 * Same resolution as internalFullUrl, but the page and link are used without unescaping XML
	 * entities.
	 */
	public static String fullUrlForMetaSearch(String pageUrl, String link) {
		if(pageUrl == null || link == null) 
			return link;
		
		if(isFullUrl(link)) return link;
		
		if(link != null && link.startsWith("?")) {
			int qindex = pageUrl.indexOf('?');
			int len = pageUrl.length();
			
			if(qindex < 0) {
				return pageUrl + link;
			}else if(qindex == len - 1) {
				return pageUrl.substring(0, len - 1) + link;
			}else {
				return pageUrl + "&" + link.substring(1);
			}
		}
		
		if(link == null) 
			return null;
		
		boolean isLinkAbsolute = link.startsWith("/");
		if(!isFullUrl(pageUrl)) {
			pageUrl = "http://" + pageUrl;
		}
		
		int slashIndex = (isLinkAbsolute) ? 
				pageUrl.indexOf("/", 8) : pageUrl.lastIndexOf("/");
				
		if(slashIndex <= 8) {
			pageUrl = pageUrl + "/";
		}else {
			pageUrl = pageUrl.substring(0, slashIndex + 1);
		}
		
		return (isLinkAbsolute) ? pageUrl + link.substring(1) : pageUrl + link;
	}
	
	/**
	 * Unescapes XML entities a single time, so "&amp;lt;" becomes "&lt;", not "<".
	 */
	private static String replaceXmlSpecialCharacters(String url) {
		String nurl = url;
		try {
			nurl = url.replaceAll("&lt;", "<");
			nurl = nurl.replaceAll("&amp;", "&");
			nurl = nurl.replaceAll("&gt;", ">");
			nurl = nurl.replaceAll("&quot;", "\"");
			nurl = nurl.replaceAll("&apos;", "'");
			
			return nurl;
		}catch(Exception ex) {
			return nurl;
		}
	}
	
	public static String getFileName(String resourceURL) {
		try {
			if(resourceURL == null) 
				return null;
			
			String fileName = UUID.randomUUID().toString();		
			int qindex = resourceURL.indexOf('?');
			if(qindex > -1) {
				resourceURL = resourceURL.substring(0, qindex);
			}
			
			int extIndex = resourceURL.lastIndexOf(".");
			if(extIndex <= -1)
				return fileName;
			
			if(extIndex == resourceURL.length() - 1)
				return fileName;		
			
			String ext = resourceURL.substring(extIndex + 1);
			if(ext.length() > 5) {
				return fileName;
			}
			
			if(!isLetterOrDigit(ext)) {
				return fileName;
			}
			
			return fileName + "." + ext;
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Same extension rule as getFileName, but appended to the given path instead of a random name.
	 */
	public static String getFilePathWithExt(String filePath, String resourceURL) {
		try {
			if(resourceURL == null) 
				return null;
			
			String fileName = filePath;		
			int qindex = resourceURL.indexOf('?');
			if(qindex > -1) {
				resourceURL = resourceURL.substring(0, qindex);
			}
			
			int extIndex = resourceURL.lastIndexOf(".");
			if(extIndex <= -1)
				return fileName;
			
			if(extIndex == resourceURL.length() - 1)
				return fileName;		
			
			String ext = resourceURL.substring(extIndex + 1);
			if(ext.length() > 5) {
				return fileName;
			}
			
			if(!isLetterOrDigit(ext)) {
				return fileName;
			}
			
			return fileName + "." + ext;
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Because split drops trailing empty strings, "a/b/" returns "b"; a null path is caught and
	 * returns null.
	 */
	public static String getLocalFileName(String filePath) {
		try {			
			String parts[] = filePath.split("/");			
			return parts[parts.length - 1];
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}
	
	public static String getFilePath(String resourceURL) {
		try {
			if(resourceURL == null) 
				return null;
			
			if(resourceURL.endsWith("/")) {
				resourceURL = resourceURL.substring(0, resourceURL.length() - 1);
			}
			
			return "/" + getFileName(resourceURL);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}
	
	public static String replaceInvalidExtChars(String extName) {
		StringBuffer out = new StringBuffer();
		
		for(int i = 0; i < extName.length(); i++) {
			char ch = extName.charAt(i);
			
			if(Character.isLetterOrDigit(ch)) {
				out.append(ch);
			}else {
				out.append('_');
			}
		}
		
		return out.toString();
	}
	
	/**
	 * Returns true for an empty string; getFileName never passes one, since a trailing dot returns
	 * earlier.
	 */
	public static boolean isLetterOrDigit(String extName) {
		boolean isld = true;
		for(int i = 0; i < extName.length(); i++) {
			char ch = extName.charAt(i);
			if(!Character.isLetterOrDigit(ch)) {
				isld = false;
				break;
			}
		}
		
		return isld;
	}
	
	/**
	 * Replaces the nine characters that Windows forbids in file names with '_'.
	 */
	public static String replaceInvalidFileChars(String fileName) {
		StringBuffer out = new StringBuffer();
		
		for(int i = 0; i < fileName.length(); i++) {
			char ch = fileName.charAt(i);
			
			switch(ch) {
			case '\\':
			case '/':
			case ':':
			case '*':
			case '?':
			case '"':
			case '<':
			case '>':
			case '|':
				out.append('_');
				break;
			default:
				out.append(ch);
			}
		}
		
		return out.toString();
	}
	
	public static String appendHtmlExt(String htmlPath) {
		// Checks are case-sensitive, so "page.HTML" becomes "page.HTML.html".
		if(!htmlPath.endsWith(".htm") && 
		   !htmlPath.endsWith(".html") && 
		   !htmlPath.endsWith(".shtml")) {
			
			htmlPath = htmlPath + ".html";
		}
				
		return htmlPath;
	}
	
	/**
	 * Copies blank.gif from the directory configured as resource.base; failures are printed and
	 * both streams are closed either way.
	 */
	public static void createBlankImage(String imagePath) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		try {
			fis = new FileInputStream(SystemConfig.getInstance().
					getProperty("resource.base") + "/blank.gif");
			
			fos = new FileOutputStream(imagePath);
			
			byte[] buf = new byte[8192];
			int len = 0;
			
			while((len = fis.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally {
			CloseHelper.closeInputStream(fis);
			CloseHelper.closeOutputStream(fos);
		}
	}
	
	/**
	 * Returns the written markup, or an empty string if the file could not be written.
	 */
	public static String createBlankHtml(String htmlPath) {
		FileOutputStream fos = null;
		
		try {
			String blankHtml = "<HTML><HEAD><META http-equiv=Content-Type " +
					"content=\"text/html; charset=UTF-8\"></HEAD><BODY></BODY></HTML>";
			
			fos = new FileOutputStream(htmlPath);
			fos.write(blankHtml.getBytes("UTF-8"));
			
			return blankHtml;
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally {
			CloseHelper.closeOutputStream(fos);			
		}
		
		return "";
	}
}
