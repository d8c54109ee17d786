/*
 * Downloads a start page over non-blocking HTTP into a site directory, then downloads each
 * resource that page references, recursing into the ones that are HTML. Every request uses a fresh
 * connecting I/O reactor, an HtmlResponseHandler and a RequestCount of 1. The request runs on
 * BackgroundExecutor, and downloadWait blocks until the handler has decremented the count to zero.
 * After the wait, crawl reads the redirect flag, the redirect location, the HTML flag and the map
 * from absolute link URL to relative save path. Errors are printed and end only the current level.
 */
package com.ixsatec.platform.ext.form.crawl.deprecated;

import com.ixsatec.platform.ext.form.crawl.CommonUtil;
import com.ixsatec.platform.runtime.BackgroundExecutor;
import com.ixsatec.platform.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.params.HttpParams;

/**
 * This class is not Thread Safe
 */
public class MainHtmlCrawler{

    public MainHtmlCrawler() {

    }

    //extract html file, using nio protocol to crawl all html&css&js&image files
    //resourceURL=www.baidu.com
    //is recursive function
    public void crawl(String resourceURL,String parent,boolean isMain){
        try{
            //get ioReactor with http params
            URL url = new URL(resourceURL);
            String host = url.getHost();
            // -1 means no explicit port, so the scheme default applies, e.g. 80 for http.
            int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
            String path = url.getFile();
            path = "".equals(path)?"/":path;

            HttpParams params = NHttpClientFactory.defaultHttpParams();
            ConnectingIOReactor ioReactor = NHttpClientFactory.createConnectingIOReactor(host, port,params);

            //create engin handler
            //root/www.baidu.com
            //root/www.baidu.com/css
            String fileDir = null;
            String savePath = null;
            // Only the top-level call creates the site directory through FileUtil; nested calls
            // receive a directory already made by mkdirs in the loop below.
            if(isMain){
                fileDir = FileUtil.createFileDir(parent);
            }else{
                fileDir = parent;
            }
            savePath = CommonUtil.getFileName(resourceURL);
            // The count of 1 covers the one request; the handler drops it to 0 in handleResponse
            // or finalizeContext and notifies.
            RequestCount requestCount = new RequestCount(1);
            HtmlResponseHandler httpHandler = new HtmlResponseHandler(requestCount,path,fileDir+"/"+savePath);
            // open connection async
            Runnable r = NHttpClientFactory.createRequest(ioReactor, httpHandler, params);
            BackgroundExecutor.execute(r);
            // Blocks this thread; the redirect and link data below are written by the handler
            // thread and are only valid after this returns.
            downloadWait(requestCount);
            ioReactor.shutdown();
            // The resolved Location is crawled as a new main page under the same parent; on a
            // redirect the handler records no links, so the loop finds none.
            if(requestCount.isRedirect()){
                //requestCount.getRedirectLocation()  /posthtml_files/qq/qq.html
                //relative path
                crawl(CommonUtil.fullUrl(resourceURL, requestCount.getRedirectLocation()), parent, true);
            }

            //crawl all links
            for(String key:requestCount.getLinks().keySet()){
                savePath = requestCount.getLinks().get(key);
                // Links whose save path resolves outside fileDir, e.g. one containing "..", are
                // skipped; a null save path passes this check.
                if(savePath != null && !isInsideDir(fileDir, fileDir+savePath)){
                    continue;
                }
                RequestCount rc = fetch(key, fileDir+savePath, params);
                // A link redirect is followed once, into the same save path.
                if(rc.isRedirect()){
                    key = CommonUtil.fullUrl(key, rc.getRedirectLocation());
                    rc = fetch(key, fileDir+savePath, params);
                }
                //key is the file link of this line
                if(rc.isHtml() && savePath != null){
                    // Directory part of the save path, e.g. "/a/b.html" gives "/a", joined to
                    // fileDir as the nested crawl's directory.
                    savePath = savePath.substring(0,savePath.lastIndexOf("/"));
                    //href="/a/b.html"
                    savePath = fileDir+savePath;
                    //create subfolder, root/www.baidu.com/css/aa
                    File file = new File(savePath);
                    file.mkdirs();
                    // The nested call requests key again and names its file with
                    // CommonUtil.getFileName inside the new directory.
                    crawl(key,savePath,false);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    //request one link resource into filePath and wait for it
    private RequestCount fetch(String key, String filePath, HttpParams params) throws Exception{
        // One blocking request per call: a count of 1, a new reactor, a wait until the handler
        // releases the count, then reactor shutdown.
        RequestCount rc = new RequestCount(1);
        URL linkUrl = new URL(key);
        String linkPath = "".equals(linkUrl.getFile())?"/":linkUrl.getFile();
        int linkPort = linkUrl.getPort() == -1 ? linkUrl.getDefaultPort() : linkUrl.getPort();
        ConnectingIOReactor ioReactor = NHttpClientFactory.createConnectingIOReactor(linkUrl.getHost(), linkPort,params);
        Runnable r = NHttpClientFactory.createRequest(ioReactor,new HtmlResponseHandler(rc,linkPath,filePath),params);
        BackgroundExecutor.execute(r);
        downloadWait(rc);
        ioReactor.shutdown();
        return rc;
    }

    /**
     * Compares canonical paths so ".." and links are resolved; the trailing separator stops
     * "/root/site2" from matching "/root/site".
     */
    private static boolean isInsideDir(String baseDir, String path) throws IOException{
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * The while loop re-checks after every wake-up, so it returns only at zero; an interrupt is
     * printed and ends the wait early.
     */
    private void downloadWait(RequestCount requestCount){
        try{
            synchronized(requestCount){
                while(requestCount.getValue() > 0){
                    requestCount.wait();
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
