/*
 * Saves a crawled page and then each remaining entry of a shared list in turn, rewriting frame and
 * iframe src attributes to local paths. For each page it schedules an HtmlProcessor1 carrying this
 * saver's record and force flag. The page encoding and base URL come from loading the page through
 * the shared WebBrowser client, falling back to UTF-8 and the page URL. The list is consumed in
 * place: save removes the finished entry and calls itself on the new first element, while
 * processFrames has already filled in save paths for next-level entries.
 */
package com.ixsatec.platform.ext.form.crawl;

import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.metasearch.WebBrowser;
import com.ixsatec.platform.runtime.BackgroundExecutor;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;
import com.ixsatec.platform.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.List;

import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class HtmlSaver2 {
	/**
	 * Both are handed unchanged to each HtmlProcessor1 that createProcessor builds.
	 */
	private boolean force;
	private Record record;
	private CrawlOverListener listener;
	
	public CrawlOverListener getListener() {
		return listener;
	}

	public void setListener(CrawlOverListener listener) {
		this.listener = listener;
	}

	public void save(List<HtmlObject> list, HtmlObject main) {	
		String htmlUrl = main.getUrl();
		String htmlPath = main.getSavePath();
		
		String encoding = "UTF-8";
		String htmlContent;

		FileOutputStream fos = null;
		Reader reader = null;
				
		try {
			if (main.isNeedsLoad()) {
				saveFile(main);
			} else {
				saveFile(htmlPath, main, encoding);
				// The underscore copy is written only in debug mode.
				if (SystemConfig.getInstance().isDebug()) {
					saveFile(htmlPath + "_", main, encoding);
				}
			}
			
			htmlContent = main.getContent();

			if (main.isHtml()) {
				if (htmlContent != null) {					
					String base = main.getBase();
					
					// 获得页面编码
					if (!main.isAboutBlank()) {
						// Any failure is swallowed, leaving encoding at UTF-8 and base at the
						// entry's value; if the fetch works but no base href is found, only the
						// encoding changes.
						try {
							HtmlPage page = (HtmlPage) WebBrowser.getWebClient()
								.getPage(htmlUrl);
							encoding = getEncoding(page.getPageEncoding());						  

							// 解析base
							base = ((HtmlElement) page.getFirstByXPath(
								"//base/@href")).asText();							
						}
						catch(Exception ex) {
						}
					}
					
					if (base == null || base.trim().length() < 1) {
						base = htmlUrl;
					}
					
					Parser parser = Parser.createParser(htmlContent, "UTF-8");
					NodeList nl = parser.parse(null);
														
					processFrames(nl, list, main, base, "frame");
					processFrames(nl, list, main, base, "iframe");
				
					fos = new FileOutputStream(htmlPath);
					fos.write(nl.toHtml(true).getBytes("UTF-8"));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Streams are closed and the list advanced even after a failure; processing is
			// scheduled only for pages that are not about:blank and have a valid URL, and all
			// others report to the listener at once.
			CloseHelper.closeReader(reader);
			CloseHelper.closeOutputStream(fos);
			
			// about:blank 页面不需要后续处理
			if (!main.isAboutBlank() && main.hasValidUrl()) {
				Runnable r = createProcessor(htmlUrl, htmlPath, main.getLevel() == 1, encoding, record, force);
				BackgroundExecutor.execute(r);
			} else {
				listener.finish();
			}

			System.out.println("Remove " + list.size() + " " + main.getUrl());
			list.remove(main);
			if (list.size() > 0) {
				main = list.get(0);

				save(list, main);
			}
		}
	}	
	
	/**
	 * Normalizes a page encoding for decoding: blank gives UTF-8, the GB family maps to GBK
	 * (gb2312 becomes GBK), and any other name is returned as given.
	 */
	protected String getEncoding(String enc) {
		if (enc == null || enc.trim().length() < 1) {
			return "UTF-8";			
		}
		
		if ("gb2312".equalsIgnoreCase(enc)
			|| "gb18030".equalsIgnoreCase(enc)
			|| "gbk".equalsIgnoreCase(enc)) {
			return "GBK";
		}
		
		return enc;
	}
	
	/**
	 * Equivalent to save; the whole list is consumed before it returns, apart from the background
	 * tasks.
	 */
	public void process(List<HtmlObject> list, HtmlObject main) {
		save(list, main);
	}
	
	/**
	 * 将Frame/iFrame与list中对应的下一级记录匹配，并更新其URL和保存路径
	 */
	protected void processFrames(NodeList nl, List<HtmlObject> list, HtmlObject main
		, String base, String tagName) {
		try {
			NodeList frames = nl.extractAllNodesThatMatch(new TagNameFilter(tagName), true);
			if (frames == null || frames.size() <= 0) {
				return;
			}

			int index = 0;
			for (HtmlObject hto : list) {
				// Each entry has its own try, so an error for one child only moves index to the
				// next tag instead of ending the loop.
				try {
					if (hto.getId().equals(main.getId()) || hto.getLevel() != main.getLevel() + 1) {
						continue;
					}
					
					if (tagName.equals("frame") && !hto.getType().equalsIgnoreCase("f")) {
						continue;
					}
					
					if (tagName.equals("iframe") && !hto.getType().equalsIgnoreCase("i")) {
						continue;
					}
									
					// Entries rejected up to here consume no tag; later skips, such as a missing
					// src or a URL that resolves back to the page itself, advance index so the
					// next entry takes the next tag.
					if (hto.getUrl() == null || hto.getUrl().trim().length() < 1) {
						continue;
					}
					
					if (hto.getId() == null || hto.getUrl().trim().equals(main.getUrl())) {
						continue;
					}
					
					if (!hto.getId().startsWith(main.getId())) {
						continue;
					}
	
					Tag frame = (Tag) frames.elementAt(index);
					
					if ("notfound".equals(hto.getUrl())) {
						hto.setUrl(frame.getAttribute("src"));
						if (hto.getUrl() == null) {
							index++;
							continue;
						}
						
						hto.setNeedsLoad(true);										
					}
					
					String frameUrl = CommonUtil.fullUrl(base, hto.getUrl());				
					if (main.getUrl().equals(frameUrl)) {
						index++;
						continue;
					}
					
					String savePath = CommonUtil.getFilePath(frameUrl);
					
					// Entries with stored content get an HTML extension; downloaded ones take the
					// extension ResourceGetter reports unless the path already ends with it.
					if (!hto.isNeedsLoad()) {
						savePath = CommonUtil.appendHtmlExt(savePath);
					} else {
						if ("about:blank".equals(hto.getUrl())) {
							hto.setAboutBlank(true);
						} else {
							ResourceGetter rg = new ResourceGetter(frameUrl);
							rg.check(main.getUrl(), frameUrl);
							String ext = rg.getExt();									
							if (ext != null && !savePath.endsWith(ext)) {
								savePath += "." + ext;
							}						
						}
					}
					
					// The file goes under the main page's folder while src gets the relative path
					// minus its first character; an entry whose path would leave that folder keeps
					// its tag unchanged.
					String relativePath = savePath;
					String parentDir = new File(main.getSavePath()).getParent();
					savePath = FileUtil.unixPath(parentDir) + savePath;
					if (!isWithinDir(parentDir, savePath)) {
						index++;
						continue;
					}
					
					frame.setAttribute("src", relativePath.substring(1));
					
					hto.setSavePath(savePath);
					hto.setParentUrl(main.getUrl());
					hto.setUrl(frameUrl);
	
					index++;
				} catch (Exception e) {
					index++;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Canonical prefix test with a trailing separator, so /a/b does not accept /a/bc; a null
	 * folder means the working directory.
	 */
	private static boolean isWithinDir(String dir, String path) throws IOException {
		String basePath = new File(dir == null ? "" : dir).getCanonicalPath();
		String targetPath = new File(path).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return targetPath.startsWith(basePath);
	}
	
	/**
	 * HTML extensions decide at once; otherwise the parser's content type decides, and errors give
	 * false.
	 */
	protected boolean checkHtml(String savePath) {
		try {
			if (savePath.endsWith("htm") || savePath.endsWith("html") || savePath.endsWith("shtml") || savePath.endsWith("xhtml")) {
				return true;
			} else {
				try {  
			        String type = new Parser(savePath).getConnection().getContentType();
			        return type.startsWith("text/") || type.equals("content/unknown");
			    } catch (ParserException ex) {			    	
			        return false;
			    }
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return false;
	}
	
	protected void saveFile(String savePath, HtmlObject main, String encoding) {
		OutputStreamWriter osw = null;
		try {	
			String content = main.getContent();
			if (savePath == null || content == null) {
				return ;
			}
			
			osw = new OutputStreamWriter(new FileOutputStream(savePath), encoding);
			osw.write(content);
		} catch (Exception ex) {
			ex.printStackTrace();			
		} finally {			
			CloseHelper.closeWriter(osw);
		}
	}

	/**
	 * Left empty, so save does not download entries flagged for loading and goes on with whatever
	 * content the object already holds.
	 */
	protected void saveFile(HtmlObject html) {
		// 此处不做任何处理
	}
	
    /**
     * force and record are fixed when the task is created, while listener is read from this saver
     * when it runs.
     */
    protected Runnable createProcessor(final String htmlUrl, final String htmlPath
    	, final boolean processJS, final String encoding, final Record record, final boolean force) {
    	Runnable r = new Runnable() {
		    public void run() {
		   		HtmlProcessor1 hp = new HtmlProcessor1(htmlUrl, htmlPath, processJS, encoding);
				hp.setListener(listener);
		   		hp.setForce(force);
		   		hp.setRecord(record);
		   		
		   		hp.process();           
		    }
		};
		
		return r;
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
