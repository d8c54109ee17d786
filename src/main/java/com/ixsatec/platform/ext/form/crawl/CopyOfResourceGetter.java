/*
 * Fetches one URL over a raw HttpCore connection, opening a new socket per call (SSL for https)
 * and sending a GET. Redirects 301, 302, 303 and 307 are followed by recursion. Content-Type,
 * charset or Content-Encoding, and Content-Length are recorded into fields. download streams the
 * body to a file, get hands the open body stream to the caller, and check discards the body so
 * getExt, getEncoding and getLength can be read afterwards. These fields, resourceUrl and the
 * redirect set are instance state overwritten by each call, so an instance serves one request at a
 * time.
 */
package com.ixsatec.platform.ext.form.crawl;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLSocketFactory;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpClientConnection;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;

public class CopyOfResourceGetter {
	/**
	 * Built once in the constructor and reused by every request.
	 */
	HttpParams params = null;
	BasicHttpProcessor httpproc = null;
	HttpRequestExecutor httpexecutor = new HttpRequestExecutor();
	/**
	 * Connection used by get and check, kept so close() can release it after the caller reads the
	 * stream from get; download uses its own local connection.
	 */
	DefaultHttpClientConnection conn = null;
	private String contentType;
	private String encoding;
	private int length;
	private String resourceUrl;
	private String pageUrl;
	/**
	 * URLs currently being redirected from on the recursion chain; add returns false for a URL
	 * already on it, which stops loops. For A to B to A, the second visit to A is not followed and
	 * its 3xx response is handled as is.
	 */
	private Set<String> redirects = new HashSet<String>();
	
	/**
	 * Prefers the extension of the URL's file name when MIMEMapping accepts it; otherwise each
	 * content type segment holding a / is mapped, the last one winning. For img.php with
	 * "image/png; charset=x", if php is rejected then image/png is looked up. Returns null when
	 * the URL or the file name has no dot.
	 */
	public String getExt() {
		String mime = null;
		if(resourceUrl == null || resourceUrl.indexOf(".") < 0) return mime;
		String fileName = CommonUtil.getFileName(resourceUrl);
		if(fileName.indexOf(".") > -1) {
			mime = fileName.substring(fileName.lastIndexOf(".") + 1);
			if(MIMEMapping.isValid(mime)) return mime;
			else if(contentType != null) {
				String[] parts = contentType.trim().split(";");
				for(String part : parts) {
					if(part.indexOf("/") > -1) {
						mime = MIMEMapping.getExt(part.trim());
					}
				}
			}
		}
		return mime;
	}
	
	public int getLength() {
		return length;
	}


	public void setLength(int length) {
		this.length = length;
	}


	public String getContentType() {
		return contentType;
	}


	public void setContentType(String contentType) {
		this.contentType = contentType;
	}


	/**
	 * gzip here comes from Content-Encoding, not from a charset, so it is hidden; null means no
	 * charset is known.
	 */
	public String getEncoding() {
		if("gzip".equals(encoding)) return null;
		return encoding;
	}


	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}


	/**
	 * Read timeout 5 s, connect timeout 10 s, 8 KB socket buffer; during preProcess the
	 * interceptors add headers such as Host, taken from the context's target host, and User-Agent.
	 */
	public CopyOfResourceGetter() {
	        params = new BasicHttpParams();  
	        params
	        .setIntParameter("http.socket.timeout", 5000)
	        .setIntParameter("http.connection.timeout", 10000)
	        .setIntParameter("http.socket.buffer-size", 8 * 1024)
	        .setBooleanParameter("http.connection.stalecheck", false)
	        .setBooleanParameter("http.tcp.nodelay", true)
	        .setParameter("http.useragent", "HttpComponents/1.1");
	        
	        httpproc = new BasicHttpProcessor();
	        httpproc.addInterceptor(new RequestContent());
	        httpproc.addInterceptor(new RequestTargetHost());
	        httpproc.addInterceptor(new RequestConnControl());
	        httpproc.addInterceptor(new RequestUserAgent());
	        httpproc.addInterceptor(new RequestExpectContinue());
	    }
	
	public HttpHost getHost(String resourceURL) {
		try {
			URL url = new URL(resourceURL);
			HttpHost host = null;
			// -1 means the URL names no port, so HttpHost uses its default; a malformed URL yields
			// null.
			if(url.getPort() == -1) host = new HttpHost(url.getHost());
			else host = new HttpHost(url.getHost(), url.getPort());
			return host;
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	public String getPath(String resourceURL) {
		try {
			URL url = new URL(resourceURL);
			String path = url.getFile();
			// getFile keeps the query string; an empty path becomes / so the request line is
			// valid.
			if(path == null || path.trim().equals("")) path = "/";
			return path;
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	public int getPort(String resourceURL) {
		try {
			URL url = new URL(resourceURL);
			// Falls back to the protocol's default port, 80 for http and 443 for https.
			int port = url.getPort() == -1? url.getDefaultPort() : url.getPort();
			return port;
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return -1;
	}
	
	// https的地址用SSL连接
	private Socket openSocket(String hostName, String resourceURL) throws IOException {
		int port = getPort(resourceURL);
		return "https".equalsIgnoreCase(new URL(resourceURL).getProtocol())
				? SSLSocketFactory.getDefault().createSocket(hostName, port) : new Socket(hostName, port);
	}

	/**
	 * resourceUrl and pageUrl are set first so getExt and the other getters describe this request;
	 * after a redirect they describe the final target.
	 */
	public void  download(String pageUrl, String resourceURL, String savePath) {	
		resourceUrl = resourceURL;
		this.pageUrl = pageUrl;
		DefaultHttpClientConnection conn = null;
		try {
	        
	        HttpContext context = new BasicHttpContext(null);
	         
	        HttpHost host = getHost(resourceURL);
	        
	        conn = new DefaultHttpClientConnection();
	        ConnectionReuseStrategy connStrategy = new DefaultConnectionReuseStrategy();
	        
	        context.setAttribute("http.connection", conn);
	        context.setAttribute("http.target_host", host);

	        if (!conn.isOpen()) {
	        	 
	        	 Socket socket = null;
	        	 try {
	        		 socket = openSocket(host.getHostName(), resourceURL);
	        	 }catch(ConnectException ce ) {
	        		 // One retry after a 1 s pause, only when the message reports a refused
	        		 // connection.
	        		 if(ce.getMessage().indexOf("Connection refused: connect") > -1) {
	        			 Thread.currentThread().sleep(1000);
	        			 socket = openSocket(host.getHostName(), resourceURL);
	        		 }
	        	 }
	             conn.bind(socket, params);
	        }

	        String path = getPath(resourceURL);
	        
	        BasicHttpRequest request = null;
	        request = new BasicHttpRequest("GET", path);
	        Header referer = new BasicHeader("Referer", pageUrl); 
	        request.addHeader(referer);   
	        
	        // The processors and the keep-alive check read the request, connection and target host
	        // from this context.
	        context.setAttribute("http.request", request);
	        
	        request.setParams(params);
	        httpexecutor.preProcess(request, httpproc, context);
	        HttpResponse response = httpexecutor.execute(request, conn, context);
	        httpexecutor.postProcess(response, httpproc, context);

	        HttpEntity entity = response.getEntity();
	        
	        int status = response.getStatusLine().getStatusCode();
	        // A redirect with a Location header is resolved against the current URL and fetched
	        // recursively after the body is discarded. A missing Location, a self-redirect or a
	        // loop falls through, and the 3xx body is saved.
	        if(status == 301 || status == 302 || status == 303 || status == 307) {
	        	String redirectLocation = null;
	        	Header locationHeader = response.getFirstHeader("location");
	            if (locationHeader != null) {
	                redirectLocation = locationHeader.getValue();
	                entity.consumeContent();
					String rurl = CommonUtil.fullUrl(resourceURL, redirectLocation);
					if(!resourceURL.equals(rurl) && redirects.add(resourceURL)) {
						download(pageUrl, rurl, savePath);
						redirects.remove(resourceURL);
						return;
					}
	            }
	        }
	        
	        // Must run before the gzip test, which reads the encoding this sets.
	        processHeader(response);
	        
		    InputStream is = null;
		    // A gzip Content-Encoding is unwrapped so the file holds the decoded bytes.
		    if("gzip".equals(encoding)) {
		    	is = new GZIPInputStream(entity.getContent());
		    } else {
		    	is =entity.getContent();
		    }
		    
			FileOutputStream fos = new FileOutputStream(savePath);
			if (entity == null) {
	            return;
	        }
	        BufferedInputStream bis = new BufferedInputStream(is);
	        
	        byte[] buf = new byte[8192];
	        int len = 0;
	        while((len = bis.read(buf)) != -1 )
	        { 
	          fos.write(buf, 0, len);
	        }
	        
	        bis.close();
	        fos.close();
	        
	        // Closed early when the server disallows keep-alive; the finally block closes it in
	        // every case.
	        if (!connStrategy.keepAlive(response, context)) {
	        	conn.close();
	        }
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally {
			close(conn);
		}
		return;
	}
	
	/**
	 * Sends the same request as download but without a Referer, and returns the open body stream.
	 * The stream reads from the conn field, so the caller must call close() when done. Returns
	 * null on any error.
	 */
	public InputStream get(String pageUrl, String resourceURL) {	
		resourceUrl = resourceURL;
		this.pageUrl = pageUrl;
		try {
	        
	        HttpContext context = new BasicHttpContext(null);
	         
	        HttpHost host = getHost(resourceURL);
	        
	        conn = new DefaultHttpClientConnection();
	        ConnectionReuseStrategy connStrategy = new DefaultConnectionReuseStrategy();
	        
	        context.setAttribute("http.connection", conn);
	        context.setAttribute("http.target_host", host);

	        if (!conn.isOpen()) {
	        	 
	        	 Socket socket = null;
	        	 try {
	        		 socket = openSocket(host.getHostName(), resourceURL);
	        	 }catch(ConnectException ce ) {
	        		 if(ce.getMessage().indexOf("Connection refused: connect") > -1) {
	        			 Thread.currentThread().sleep(1000);
	        			 socket = openSocket(host.getHostName(), resourceURL);
	        		 }
	        	 }
	             conn.bind(socket, params);
	        }

	        String path = getPath(resourceURL);
	        
	        BasicHttpRequest request = null;
	        request = new BasicHttpRequest("GET", path);

	        context.setAttribute("http.request", request);
	        
	        request.setParams(params);
	        httpexecutor.preProcess(request, httpproc, context);
	        HttpResponse response = httpexecutor.execute(request, conn, context);
	        httpexecutor.postProcess(response, httpproc, context);

	        HttpEntity entity = response.getEntity();  
	        
	        int status = response.getStatusLine().getStatusCode();
	        if(status == 301 || status == 302 || status == 303 || status == 307) {
	        	String redirectLocation = null;
	        	Header locationHeader = response.getFirstHeader("location");
	            if (locationHeader != null) {
	                redirectLocation = locationHeader.getValue();
	                entity.consumeContent();
					String rurl = CommonUtil.fullUrl(resourceURL, redirectLocation);
					if(!resourceURL.equals(rurl) && redirects.add(resourceURL)) {
						// On a redirect the returned stream belongs to the final request, whose
						// connection is now in conn.
						InputStream ris = get(pageUrl, rurl);
						redirects.remove(resourceURL);
						return ris;
					}
	            }
	        }
	        
	        processHeader(response);
	        
		    InputStream is = null;
		    if("gzip".equals(encoding)) {
		    	is = new GZIPInputStream(entity.getContent());
		    } else {
		    	is =entity.getContent();
		    }
		    
		    return is; 
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Sends the same request as download but discards the body, only to fill contentType, encoding
	 * and length for the getters.
	 */
	public void check(String pageUrl, String resourceURL) {
		resourceUrl = resourceURL;
		this.pageUrl = pageUrl;
		try {
	        
	        HttpContext context = new BasicHttpContext(null);
	         
	        HttpHost host = getHost(resourceURL);
	        
	        conn = new DefaultHttpClientConnection();
	        ConnectionReuseStrategy connStrategy = new DefaultConnectionReuseStrategy();
	        
	        context.setAttribute("http.connection", conn);
	        context.setAttribute("http.target_host", host);

	        if (!conn.isOpen()) {
	        	 
	        	 Socket socket = null;
	        	 try {
	        		 socket = openSocket(host.getHostName(), resourceURL);
	        	 }catch(ConnectException ce ) {
	        		 if(ce.getMessage().indexOf("Connection refused: connect") > -1) {
	        			 Thread.currentThread().sleep(1000);
	        			 socket = openSocket(host.getHostName(), resourceURL);
	        		 }
	        	 }
	             conn.bind(socket, params);
	        }


	        String path = getPath(resourceURL);
	        
	        BasicHttpRequest request = null;
	        request = new BasicHttpRequest("GET", path);
	        Header referer = new BasicHeader("Referer", pageUrl); 
	        request.addHeader(referer);
	        
	        context.setAttribute("http.request", request);
	        
	        request.setParams(params);
	        httpexecutor.preProcess(request, httpproc, context);
	        HttpResponse response = httpexecutor.execute(request, conn, context);
	        httpexecutor.postProcess(response, httpproc, context);

	        HttpEntity entity = response.getEntity();
	        

	        
	        int status = response.getStatusLine().getStatusCode();
	        if(status == 301 || status == 302 || status == 303 || status == 307) {
	        	String redirectLocation = null;
	        	Header locationHeader = response.getFirstHeader("location");
	            if (locationHeader != null) {
	                redirectLocation = locationHeader.getValue();
	                entity.consumeContent();
					String rurl = CommonUtil.fullUrl(resourceURL, redirectLocation);
					if(!resourceURL.equals(rurl) && redirects.add(resourceURL)) {
						check(pageUrl, rurl);
						redirects.remove(resourceURL);
						return;
					}
	            }
	        }
	        
	        processHeader(response);

        	entity.consumeContent();
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally {
			close(conn);
		}
	}
	
	/**
	 * Headers that are absent leave the previous call's values in place. "text/html; charset=GBK"
	 * gives encoding GBK, the text after the last = following charset. A Content-Encoding header
	 * then overwrites encoding. A non-numeric Content-Length throws NumberFormatException to the
	 * caller's catch.
	 */
	protected void processHeader(HttpResponse response) {
        Header ctHeader = response.getFirstHeader("Content-Type"); 
        if(ctHeader != null) {
        	this.contentType = ctHeader.getValue().trim();
            int index = contentType.indexOf("charset");
            if(index > -1) {
            	String[] parts = contentType.substring(index).split("=");
            	encoding = parts[parts.length - 1].trim();
            }  
        }
        
        Header encHeader = response.getFirstHeader("Content-Encoding");
        if(encHeader != null) {
        	encoding = encHeader.getValue();
        }
        Header lenHeader = response.getFirstHeader("Content-Length");
        if(lenHeader != null) 
        	length = Integer.parseInt(lenHeader.getValue());
	}
	
	
	/**
	 * Close errors are only printed.
	 */
	public void close(DefaultHttpClientConnection conn) {
		try {
			conn.close();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Releases the connection left open by get.
	 */
	public void close() {
		if(conn != null && conn.isOpen()) close(conn);
	}

}
