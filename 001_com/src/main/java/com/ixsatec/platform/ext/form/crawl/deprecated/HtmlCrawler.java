/*
 * Downloads a web page and the resources it links into a local directory, following redirects and
 * descending into linked HTML pages. crawl sends one GET through a reactor from
 * NHttpClientFactory, runs it on BackgroundExecutor, and blocks in downloadWait until
 * HtmlResponseHandler brings the shared RequestCount to zero. While rewriting the saved page, the
 * handler fills the count's link map. crawl then fetches each mapped link that stays inside the
 * page directory, and calls itself on links that turn out to be HTML.
 */
package com.ixsatec.platform.ext.form.crawl.deprecated;

import com.ixsatec.platform.ext.form.crawl.CommonUtil;
import com.ixsatec.platform.runtime.BackgroundExecutor;
import com.ixsatec.platform.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;

import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.params.HttpParams;

public class HtmlCrawler {

	public void crawl(String resourceURL, String parent, boolean isMain)
	{
		try {
			URL url = new URL(resourceURL);
			String host = url.getHost();
			int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
			String path = url.getFile();
            // getFile includes any query string; a bare host gives an empty string, which is
            // requested as "/".
            path = ("".equals(path) ? "/" : path);
			HttpParams params = NHttpClientFactory.defaultHttpParams();
			
			ConnectingIOReactor ioReactor = NHttpClientFactory.createConnectingIOReactor(host, port, params);
			
			String fileDir =  null;
			// Only the top-level call lets FileUtil derive the directory from parent; nested calls
			// pass a directory that already exists, so their files land inside it.
			if(isMain)
				fileDir = FileUtil.createFileDir(parent);
			else
				fileDir = parent;
			
			String savePath = CommonUtil.getFileName(resourceURL);
			RequestCount requestCount = new RequestCount(1);// only one URL resource to request
			HtmlResponseHandler httpHandler = new HtmlResponseHandler(requestCount, path, fileDir + "/" +savePath);
			Runnable r = NHttpClientFactory.createRequest(ioReactor, httpHandler, params);
			
			BackgroundExecutor.execute(r);

			// Returns once the handler decrements the count, either after saving a response or in
			// finalizeContext when no response was recorded, as happens for a redirect.
			downloadWait(requestCount);
			ioReactor.shutdown();
			
			// A redirect writes no file, so the page is crawled again at the Location resolved
			// against the current URL, with isMain true so FileUtil prepares the directory from
			// parent again.
			if(requestCount.isRedirect())
				crawl(CommonUtil.fullUrl(resourceURL, requestCount.getRedirectLocation()), parent, true);
			
			Iterator<String> iter = requestCount.getLinks().keySet().iterator();
			while(iter.hasNext())
			{
				// link resource, such as css, javascript, background, image etc.
				String key = iter.next();
				savePath = requestCount.getLinks().get(key);
				// Link paths are appended straight to fileDir; any whose canonical form leaves
				// fileDir, for example through "..", is skipped.
				if(savePath != null && !isWithinDir(fileDir, fileDir + savePath))
					continue;

				RequestCount rc = fetch(key, fileDir + savePath, params);
				// Only one redirect hop is followed per link, and the second fetch writes to the
				// same local path.
				if(rc.isRedirect())
				{
					key = CommonUtil.fullUrl(key, rc.getRedirectLocation());
					rc = fetch(key, fileDir + savePath, params);
				}
				
				if(rc.isHtml())
				{
					// iframe resource, such as it html
					if(savePath != null)
					{
						// Cuts off the file name, e.g. "/sub/frame.html" becomes "/sub", so the
						// nested crawl stores the page and its own links under fileDir/sub.
						savePath = savePath.substring(0, savePath.lastIndexOf("/"));
						savePath = fileDir + savePath;
						File file = new File(savePath);
						file.mkdirs();
						
						crawl(key, savePath, false);
					}
				}		
				
			} // while		
		} // try
		catch (Exception ex) {
            // Any failure abandons the remaining links of this page, and the caller sees no
            // exception.
            ex.printStackTrace();
		}		
	}
	
	// requests one link resource into filePath and waits for it
	private RequestCount fetch(String key, String filePath, HttpParams params) throws Exception
	{
		RequestCount rc = new RequestCount(1); // only one URL resource to request
		URL linkUrl = new URL(key);
		ConnectingIOReactor ioReactor = NHttpClientFactory.createConnectingIOReactor(linkUrl.getHost(), linkUrl.getPort() == -1 ? linkUrl.getDefaultPort() : linkUrl.getPort(), params);
		HtmlResponseHandler httpHandler = new HtmlResponseHandler(rc, "".equals(linkUrl.getFile()) ? "/" : linkUrl.getFile(), filePath);
		Runnable r = NHttpClientFactory.createRequest(ioReactor, httpHandler, params);
		BackgroundExecutor.execute(r);
		downloadWait(rc);
		ioReactor.shutdown();
		return rc;
	}

    private boolean isWithinDir(String dir, String path) throws IOException
    {
        String base = new File(dir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // The trailing separator stops a sibling such as /out/abc from counting as inside base
        // /out/ab.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    private void downloadWait(RequestCount requestCount)
    {
        try
        {
            synchronized(requestCount)
            {
                // The count is checked under the same lock the handler holds when it decrements,
                // so a decrement made before this wait is seen and no notify is missed; the loop
                // rechecks after every wakeup.
                while(requestCount.getValue() > 0)
                    requestCount.wait();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
