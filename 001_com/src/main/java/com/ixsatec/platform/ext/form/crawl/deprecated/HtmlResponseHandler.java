/*
 * Performs a single GET on an HttpCore NIO connection and saves the body to a file. When the body
 * is HTML, it rewrites resource URLs in that file to local relative paths. The reactor calls
 * initalizeContext, submitRequest, handleResponse and finalizeContext on one HttpContext. The
 * request-sent and response-received attributes stored there limit the exchange to one request and
 * one decrement of RequestCount. The crawler waiting on that RequestCount then reads back the
 * redirect location, the HTML flag, and the map from absolute resource URL to local path that
 * replace fills.
 */
package com.ixsatec.platform.ext.form.crawl.deprecated;

import au.id.jericho.lib.html.Element;
import au.id.jericho.lib.html.Source;

import com.ixsatec.platform.ext.form.crawl.CommonUtil;
import com.ixsatec.platform.ext.form.crawl.CrawlPatterns;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.nio.protocol.HttpRequestExecutionHandler;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class HtmlResponseHandler implements HttpRequestExecutionHandler {

    private static final String REQUEST_SENT = "request-sent";
    private static final String RESPONSE_RECEIVED = "response-received";
    
    String requestPath;
    String savePath;
    String basePath;
    /**
     * Shared with the waiting crawler and used as the monitor for notifyAll; when its value
     * reaches zero, the wait ends.
     */
    private final RequestCount requestCount;
    
    public HtmlResponseHandler(RequestCount requestCount, String requestPath, String savePath)
    {
        this.requestPath = requestPath;
        this.savePath = savePath;
        this.requestCount = requestCount;
    }
    
    public void initalizeContext(HttpContext context, Object attachment)
    {
        HttpHost targetHost = (HttpHost) attachment;
        String port = targetHost.getPort() == -1 ? "" : (":" + targetHost.getPort());
        // Builds only the origin: scheme, "://", host, and ":" plus port when one is set. Joined
        // with requestPath, it forms the page URL that relative links are resolved against.
        basePath = targetHost.getSchemeName() + "://" + targetHost.getHostName() + port;
        context.setAttribute(ExecutionContext.HTTP_TARGET_HOST,
            targetHost);
    }

    public void finalizeContext(HttpContext context)
    {
        Object flag = context.getAttribute(RESPONSE_RECEIVED);
        // Covers exchanges that never saved a response, redirects included, so the waiter is still
        // released; after a saved response, the flag prevents a second decrement.
        if(flag == null)
        {
            synchronized(requestCount)
            {
                requestCount.decrement();
                requestCount.notifyAll();
            }
        }
    }

    public HttpRequest submitRequest(HttpContext context)
    {
        HttpHost targetHost = (HttpHost)
            context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
        Object flag = context.getAttribute(REQUEST_SENT);
        // The first call sends the GET; later calls return null, so no further request goes out on
        // this connection.
        if(flag == null)
        {
            context.setAttribute(REQUEST_SENT, Boolean.TRUE);
            return new BasicHttpRequest("GET", requestPath);
        }
        else
            return null;
    }

    private String replace(String absoluteURL, Pattern p, String html)
    {
        Matcher m = p.matcher(html);
        StringBuffer sb = new StringBuffer(); 
        
        while(m.find())
        {
            // Group 2 holds the URL; groups 1 and 3 are the surrounding text, which is kept as is.
            String resourceURL = m.group(2);
            if(resourceURL != null && !resourceURL.trim().equals(""))
            {
                resourceURL = CommonUtil.fullUrl(absoluteURL, resourceURL);
                String filePath = CommonUtil.getFilePath(resourceURL);
                // Keyed by absolute URL, so a resource linked several times is stored once.
                requestCount.getLinks().put(resourceURL, filePath);
                // Drops the first character of the local path so the page refers to it relatively,
                // e.g. "/css/a.css" is written as "css/a.css".
                m.appendReplacement(sb, "$1" + filePath.substring(1) + "$3");
            }
            else 
                m.appendReplacement(sb, "$1$2$3");
        }
        
        m.appendTail(sb);      
        
        return sb.toString();
    }
    
    private void processLink()
    {
        try
        {
            String absoluteURL = basePath + requestPath;
            // Jericho's Source is used here only to detect the page encoding, so the copy is read
            // and written in that same encoding.
            Source src = new Source(new FileInputStream(savePath));
            String encoding = src.getEncoding();
            FileOutputStream fos = new FileOutputStream(savePath + ".tmp");
            OutputStreamWriter osw = new OutputStreamWriter(fos, encoding);
            InputStreamReader isr = new InputStreamReader(new FileInputStream(savePath), encoding);
            BufferedReader br = new BufferedReader(isr);

            String html = null;
            // Each line is rewritten on its own, so a pattern matches only within one line, and
            // every line of the copy ends with "\n".
            while((html = br.readLine()) != null)
            {
                html = replace(absoluteURL, CrawlPatterns.CSS_PATTERN, html);
                html = replace(absoluteURL, CrawlPatterns.SCRIPT_PATTERN, html);
                html = replace(absoluteURL, CrawlPatterns.IMAGE_PATTERN, html);
                html = replace(absoluteURL, CrawlPatterns.FLASH_PATTERN, html);
                html = replace(absoluteURL, CrawlPatterns.BACKGROUND_PATTERN, html);
                html = replace(absoluteURL, CrawlPatterns.FRAME_PATTERN, html);
                
                osw.write(html);
                osw.write("\n");
            } 
            
            br.close();
            isr.close();
            osw.close();
            fos.close();
            // The original is deleted before the rename. The result gets an ".html" suffix unless
            // it already ends in .htm, .html or .shtml, e.g. "index.php" becomes "index.php.html".
            new File(savePath).delete();
            String newSavePath = savePath;
            if(!(savePath.endsWith(".htm") || savePath.endsWith(".html") || savePath.endsWith(".shtml")))
            {
                newSavePath = savePath + ".html";
            }
            new File(savePath + ".tmp").renameTo(new File(newSavePath));
            // Removes the temporary file if the rename left it behind.
            new File(savePath + ".tmp").delete();
        }
        catch(Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }
    
    private boolean isHtml(byte[] buf)
    {
        try
        {
            Source source = new Source(new String(buf));
            // The text counts as HTML only if an html element is found; the caller passes only the
            // first chunk read, decoded with the platform default charset.
            Element root = source.findNextElement(0, "html");
            if(root != null)
                return true;
            else 
                return false;
        }
        catch(Exception ex)
        {
            throw new RuntimeException(ex);
        }        
    }
    
    public void handleResponse(HttpResponse response, HttpContext context)
    {
        HttpEntity entity = response.getEntity();

        int status = response.getStatusLine().getStatusCode();
        // 301, 302, 303 and 307 are treated as redirects; every other status, errors included, is
        // saved as content.
        if(!(status == HttpStatus.SC_MOVED_PERMANENTLY        || 
             status == HttpStatus.SC_MOVED_TEMPORARILY        || 
             status == HttpStatus.SC_SEE_OTHER                || 
             status == HttpStatus.SC_TEMPORARY_REDIRECT ))
        {
            
            System.out.println(requestPath);
            try
            {
                String localFileName = CommonUtil.getLocalFileName(savePath);
                // The save path must contain "/", and its parent directories are created before
                // the file is opened.
                String fileDir = savePath.substring(0, savePath.lastIndexOf("/"));
                File file = new File(fileDir);
                file.mkdirs();
                
                FileOutputStream fos = new FileOutputStream(savePath);
                BufferedInputStream bis = new BufferedInputStream(entity.getContent());
                byte[] buf = new byte[8192];
                int len = 0;
                
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                
                int counter = 0;
                while((len = bis.read(buf)) != -1)
                {
                    fos.write(buf, 0, len);
                    // HTML detection runs once, on the first read of up to 8192 bytes.
                    if(counter == 0)
                    {
                        if(isHtml(buf))
                            requestCount.setHtml(true);
                        else
                            requestCount.setHtml(false);
                    }
                    counter++;
                }
                
                bis.close();
                fos.close();  
                
                // Rewriting runs only after the file is fully written and closed, because
                // processLink reads it back from disk.
                if(requestCount.isHtml())
                    processLink();
                
            }
            catch(IOException ex)
            {
                System.err.println("I/O error: " + ex.getMessage());
            }
            
            // Set before the decrement so finalizeContext does not release the waiter a second
            // time.
            context.setAttribute(RESPONSE_RECEIVED, Boolean.TRUE);
            
            synchronized(requestCount)
            {
                requestCount.decrement();
                requestCount.notifyAll();
            }            
        }
        else
        {
            // No body is saved and the count is not decremented here; finalizeContext does that
            // later. The location stays null when the response has no Location header.
            requestCount.setRedirect(true);
            String redirectLocation = null;
            Header locationHeader = response.getFirstHeader("location");
            if (locationHeader != null)
            {
                redirectLocation = locationHeader.getValue();
                requestCount.setRedirectLocation(redirectLocation);
            }
        }
    }
}
