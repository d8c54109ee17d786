/*
 * Rewrites a saved HTML file in place. process may first fetch the page URL, then reads the whole
 * file as UTF-8, parses it, and lets a CrawlVisitor set up from this object's fields walk every
 * node. It then writes the tree back as UTF-8 with a BOM. The listener is told the work is over in
 * every case, so set it before calling process.
 */
package com.ixsatec.platform.ext.form.crawl;

import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.util.CloseHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.Remark;
import org.htmlparser.util.NodeList;

public class HtmlProcessor1 {

	private boolean force;
	private Record record;
	
	private String htmlUrl;
	private String htmlPath;
	private boolean processJS = false;
	private String encoding = "UTF-8";	
	private CrawlOverListener listener;

	public CrawlOverListener getListener() {
		return listener;
	}

	public void setListener(CrawlOverListener listener) {
		this.listener = listener;
	}
	
	public HtmlProcessor1(String htmlUrl, String htmlPath, boolean processJS, String encoding) {
		this.htmlUrl = htmlUrl;
		this.htmlPath = htmlPath;
		this.processJS = processJS;
		this.encoding = encoding;
	}
	
	public void process() {
		
		FileInputStream fis = null;
		InputStreamReader isr = null;
		FileOutputStream fos = null;
		try {
			// Only URLs starting with "http" are fetched, and any failure while fetching is
			// ignored.
			if (htmlUrl != null && htmlUrl.startsWith("http")) {
				try {
					ResourceGetter rg = new ResourceGetter(htmlUrl);
					rg.get(htmlUrl, htmlUrl);
					rg.getContentStream().close();
					rg.releaseConnection();
				}catch(Exception ex) {
					
				}
			}
			fis = new FileInputStream(htmlPath);
			isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			StringBuffer sb = new StringBuffer();
			String line = null;
			while((line = br.readLine()) != null) {
				// Every line gets CRLF, so line endings come out as CRLF and a final one is added.
				sb.append(line + "\r\n");
			}
			Parser parser = Parser.createParser(sb.toString(), "UTF-8");
			NodeList nl = parser.parse(null);
			CrawlVisitor visitor = new CrawlVisitor();
			visitor.setRecord(record);
			visitor.setHtmlPath(htmlPath);
			visitor.setHtmlUrl(htmlUrl);
			visitor.setProcessJS(processJS);
			visitor.setEncoding("UTF-8");	
			visitor.setSourceEncoding(encoding);
			visitor.setForce(force);
			nl.visitAllNodesWith(visitor);
			// Opening the file truncates it, which is why it was read fully into the buffer first.
			fos = new FileOutputStream(htmlPath);
			// A BOM read from the file stays in the text as a character, so the bytes then start
			// with EF BB BF and the check below writes no second mark.
			byte[] data = nl.toHtml(true).getBytes("UTF-8");
			// 没有UTF-8 BOM时补写BOM
			if (data.length < 3 || data[0] != (byte)0xef || data[1] != (byte)0xbb || data[2] != (byte) 0xbf) {
				fos.write((byte)0xef);
				fos.write((byte)0xbb);
				fos.write((byte)0xbf);
			}
			fos.write(data);
		} catch (Exception ex) {			
			// After a failure an empty file is created if none exists at the path; errors from
			// this are ignored.
			try {
				if (!new File(htmlPath).exists()) {
					new File(htmlPath).createNewFile();
				}
			} catch (Exception e) {
				
			}
		}finally {
			listener.finish();
			CloseHelper.closeInputStream(fis);
			CloseHelper.closeReader(isr);
			CloseHelper.closeOutputStream(fos);
		}
	}

	final class RemarkFilter implements NodeFilter {
	    public boolean accept(Node node)
	    {
	        // Accepts every node except HTML comments.
	        return !(node instanceof Remark);
	    }
	}

	public Record getRecord() {
		return record;
	}

	public void setRecord(Record record) {
		this.record = record;
	}	

	public boolean isForce() {
		return force;
	}

	public void setForce(boolean force) {
		this.force = force;
	}
}
