/*
 * Drives one HTTP GET per connection for the NIO client and stores the response body at savePath.
 * The client calls initalizeContext, which records the scheme, host and port as basePath;
 * submitRequest, which returns the GET once and then null; handleResponse; and finalizeContext.
 * handleResponse either records a redirect or writes the body, marks it HTML by its first chunk
 * and, for HTML, rewrites resource references to local paths while adding each one to the shared
 * RequestCount's link map. On every path the count is decremented exactly once under its monitor,
 * with notifyAll, which releases the crawler thread waiting on it.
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
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.nio.protocol.HttpRequestExecutionHandler;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class HtmlResponseHandler implements HttpRequestExecutionHandler {

    /**
     * Context attribute keys marking per-connection progress: whether the GET was issued and
     * whether a response was handled.
     */
    private static final String REQUEST_SENT = "request-sent";
    private static final String RESPONSE_RECEIVED = "response-received";

    String requestPath;

    String savePath;

    String basePath;

    /**
     * Shared with the crawler thread, which waits on it; every decrement happens while holding its
     * monitor.
     */
    private final RequestCount requestCount;

    public HtmlResponseHandler(RequestCount requestCount, String requestPath, String savePath) {
        this.requestPath = requestPath;
        this.savePath = savePath;
        this.requestCount = requestCount;
    }

    public void initalizeContext(final HttpContext context, final Object attachment) {
        HttpHost targetHost = (HttpHost) attachment;
        String port = (targetHost.getPort() == -1)?"":":"+targetHost.getPort();
        basePath = (targetHost.getSchemeName()+"://")+targetHost.getHostName()+port;
        context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, targetHost);
    }

    public void finalizeContext(final HttpContext context) {
        Object flag = context.getAttribute(RESPONSE_RECEIVED);
        // No flag means the connection ended without handleResponse, so the count is released
        // here; when a response was handled it already decremented, and skipping avoids a second
        // decrement.
        if (flag == null) {
            synchronized(this.requestCount) {
                this.requestCount.decrement();
                this.requestCount.notifyAll();
            }
      }
    }

    public HttpRequest submitRequest(final HttpContext context) {
        HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
        Object flag = context.getAttribute(REQUEST_SENT);
        // The flag makes the first call return the GET and every later call return null, so each
        // connection sends exactly one request.
        if (flag == null) {
            context.setAttribute(REQUEST_SENT, Boolean.TRUE);
            return new BasicHttpRequest("GET", requestPath);
        } else {
            return null;
        }
    }
    
    /**
     * For each match, group 2 is the URL and groups 1 and 3 the text around it; blank URLs are
     * kept as they are. Others are resolved against the page URL, recorded in the link map keyed
     * by absolute URL, so duplicates collapse, and replaced by the local path without its first
     * character, so a path such as "/css/a.css" is written as "css/a.css".
     */
    private String replace(String absoluteURL,Pattern p,String html){
        Matcher m = p.matcher(html);
        StringBuffer sb = new StringBuffer();
        while(m.find()){
            String resourceURL = m.group(2);
            if(resourceURL == null || resourceURL.trim().equals("")){
                m.appendReplacement(sb, "$1$2$3");
                continue;
            }
            resourceURL = CommonUtil.fullUrl(absoluteURL, resourceURL);
            String filePath = CommonUtil.getFilePath(resourceURL);
            this.requestCount.getLinks().put(resourceURL, filePath);
            //file path not absolute filePath;
            m.appendReplacement(sb,"$1"+filePath.substring(1)+"$3");
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Rewrites the saved page through a ".tmp" copy. Patterns are applied line by line, so a
     * reference split across lines is not matched. Output lines end with "\n", and a name without
     * an .htm, .html or .shtml suffix ends up saved with ".html" appended.
     */
    private void processLink(){
        //read file, find all links, append filePath to file link
        try{
            String absoluteURL = basePath + requestPath;
            Source src = new Source(new FileInputStream(savePath));
            // Reading and writing in the encoding detected by Source keeps the rewritten text in
            // the page's own charset.
            String encoding = src.getEncoding();

            FileOutputStream fos = new FileOutputStream(savePath+".tmp");
            OutputStreamWriter osw = new OutputStreamWriter(fos, encoding);

            InputStreamReader isr = new InputStreamReader(new FileInputStream(savePath),encoding);
            BufferedReader br = new BufferedReader(isr);

            String html = null;
            while((html = br.readLine()) != null){
                html = replace(absoluteURL, CrawlPatterns.CSS_PATTERN, html);
                html = replace(absoluteURL, CrawlPatterns.SCRIPT_PATTERN, html);
                html = replace(absoluteURL, CrawlPatterns.IMAGE_PATTERN, html);
                html = replace(absoluteURL, CrawlPatterns.FLASH_PATTERN, html);
                html = replace(absoluteURL, CrawlPatterns.BACKGROUND_PATTERN, html);
                html = replace(absoluteURL, CrawlPatterns.FRAME_PATTERN, html);
                
                osw.write(html + "\n");
            }
            //close reader
            
            br.close();isr.close();
            //close writer
            osw.close();fos.close();
            //delete src html
            new File(savePath).delete();

            //rename file to .html
            String newSavePath = (!savePath.endsWith(".htm")&&
                                !savePath.endsWith(".html")&&
                                !savePath.endsWith(".shtml"))?savePath+".html":savePath;
            //move file to .html
            new File(savePath+".tmp").renameTo(new File(newSavePath));
            //delete tmp
            new File(savePath+".tmp").delete();
        }catch(Exception ex){
            // The wrapped exception escapes handleResponse, which catches only IOException, before
            // RESPONSE_RECEIVED is set.
            throw new RuntimeException(ex);
        }
    }

    private boolean isHtml(byte[] buf){
        try{
            // Decodes with the platform default charset and reports HTML only if an html element
            // is found in these bytes.
            Source source = new Source(new String(buf));
            Element root = source.findNextElement(0, "html");
            return root != null;
        }catch (Exception ex){
            throw new RuntimeException(ex);
        }
    }

    public void handleResponse(final HttpResponse response, final HttpContext context) {
        HttpEntity entity = response.getEntity();
        int status = response.getStatusLine().getStatusCode();
        // 301, 302, 303 and 307 count as redirects: nothing is saved and no links are recorded. A
        // missing Location header leaves the redirect flag set with no location.
        if(status == 301||
            status == 302||
            status == 303||
            status == 307){
            //307 post redirect
            this.requestCount.setRedirect(true);
            String redirectLocation = null;
            Header locationHeader = response.getFirstHeader("location");
            if(locationHeader != null){
                redirectLocation = locationHeader.getValue();
                this.requestCount.setRedirectLocation(redirectLocation);
            }
            return;
        }

        System.out.println(requestPath);
        try {
            // dump entity content
            CommonUtil.getLocalFileName(savePath);
            //create father folder
            String fileDir = savePath.substring(0,savePath.lastIndexOf("/"));
            File file = new File(fileDir);
            file.mkdirs();
            //write all fiile tye to file
            FileOutputStream fos = new FileOutputStream(savePath);
            
            BufferedInputStream bis = new BufferedInputStream(entity.getContent());

            //read and write
            byte[] buf = new byte[8192];
            int len = 0;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int counter = 0;
            while((len = bis.read(buf)) != -1){
                fos.write(buf, 0, len);
                // Only the first chunk read, at most 8192 bytes, decides the HTML flag.
                if(counter == 0){
                    if(isHtml(buf)){
                        this.requestCount.setHtml(true);
                    }else{
                        this.requestCount.setHtml(false);
                    }
                }
                counter++;
            }
            bis.close();
            
            fos.close();
            if(this.requestCount.isHtml()){
                //handler each link
                processLink();
            }
        } catch (IOException ex) {
            System.err.println("I/O error: " + ex.getMessage());
        }
        // Set before decrementing so that finalizeContext does not release the count a second
        // time.
        context.setAttribute(RESPONSE_RECEIVED, Boolean.TRUE);
        synchronized(this.requestCount) {
            this.requestCount.decrement();
            this.requestCount.notifyAll();
        }
    }


}
