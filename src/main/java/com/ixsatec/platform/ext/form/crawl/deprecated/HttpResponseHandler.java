/*
 * Downloads one resource over a non-blocking HTTP connection and writes its body to a local file.
 * initalizeContext receives the target host as attachment and stores it in the per-connection
 * context. submitRequest issues a single GET for requestPath, and handleResponse saves the body to
 * savePath. Two context attributes track progress: the sent flag stops a second request, and the
 * received flag is set after each non-redirect response.
 */
package com.ixsatec.platform.ext.form.crawl.deprecated;

import com.ixsatec.platform.ext.form.crawl.CommonUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.nio.protocol.HttpRequestExecutionHandler;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class HttpResponseHandler implements HttpRequestExecutionHandler {

    private static final String REQUEST_SENT = "request-sent";
    private static final String RESPONSE_RECEIVED = "response-received";

    String requestPath;

    String savePath;

    String basePath;

    public HttpResponseHandler(String requestPath, String savePath) {
        this.requestPath = requestPath;
        this.savePath = savePath;
    }

    public void initalizeContext(final HttpContext context, final Object attachment) {
        HttpHost targetHost = (HttpHost) attachment;
        String port = (targetHost.getPort() == -1)?"":":"+targetHost.getPort();
        basePath = (targetHost.getSchemeName()+"://")+targetHost.getHostName()+port;
        // Stored so that submitRequest can read the host back from the context.
        context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, targetHost);
    }

    public void finalizeContext(final HttpContext context) {
        context.getAttribute(RESPONSE_RECEIVED);
    }

    public HttpRequest submitRequest(final HttpContext context) {
        HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
        // Only the first call per context returns a request; later calls return null, so no
        // further request is sent.
        Object flag = context.getAttribute(REQUEST_SENT);
        if (flag == null) {
            context.setAttribute(REQUEST_SENT, Boolean.TRUE);
            return new BasicHttpRequest("GET", requestPath);
        } else {
            return null;
        }
    }


    public void handleResponse(final HttpResponse response, final HttpContext context) {
        HttpEntity entity = response.getEntity();
        int status = response.getStatusLine().getStatusCode();
        // Redirects end here: no file is written and the received flag is not set.
        if(status == 301||
            status == 302||
            status == 303||
            status == 307){
            //307 post redirect
            String redirectLocation = null;
            Header locationHeader = response.getFirstHeader("location");
            if(locationHeader != null){
                redirectLocation = locationHeader.getValue();
            }
            return;
        }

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
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            while((len = bis.read(buf)) != -1){
                fos.write(buf, 0, len);
            }
            bis.close();

            fos.close();
        } catch (IOException ex) {
            System.err.println("I/O error: " + ex.getMessage());
        }
        // Also reached after an IOException, since the catch only prints the message.
        context.setAttribute(RESPONSE_RECEIVED, Boolean.TRUE);
    }


}
