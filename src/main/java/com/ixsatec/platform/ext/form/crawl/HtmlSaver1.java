/*
 * Saves a crawled page and then, one after another, every entry left in the shared list, handing
 * each saved page to a background HtmlProcessor1. save writes or downloads the current entry. For
 * HTML, it rewrites frame and iframe src attributes to local paths, while processFrames fills in
 * the URL, save path and parent URL of the matching next-level entries. The list is consumed in
 * place: the finished entry is removed and save calls itself on the new first element, so list
 * order sets save order.
 */
package com.ixsatec.platform.ext.form.crawl;

import com.ixsatec.platform.runtime.BackgroundExecutor;
import com.ixsatec.platform.util.FileUtil;
import com.ixsatec.platform.util.Gbk2Utf8;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class HtmlSaver1 {
	/**
	 * Must be set before save meets an about:blank entry, because that entry calls finish on it
	 * directly; tasks from createProcessor read it when they run.
	 */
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

		try {
			// Entries flagged for loading are downloaded, which also sets their content and HTML
			// flag; others are written from their stored content as UTF-8, both to the save path
			// and to a copy with an underscore suffix.
			if (main.isNeedsLoad()) {
				saveFile(main);
			} else {
				saveFile(htmlPath, main, encoding);
				saveFile(htmlPath + "_", main, encoding);				
			}
			
			htmlContent = main.getContent();

			if (main.isHtml()) {
				if (htmlContent != null) {					
					Parser parser = Parser.createParser(htmlContent, "UTF-8");
					NodeList nl = parser.parse(null);
					
					// Frame sources resolve against the page URL unless a base tag has a non-blank
					// absolute href; the first such tag wins.
					String base = htmlUrl;
					// 添加处理base路径问题
					NodeList bases = nl.extractAllNodesThatMatch(new TagNameFilter("base"), true);
					for (int i = 0; bases != null && i < bases.size(); i++) {
						Tag baseTag = (Tag) bases.elementAt(i);
						
						String href = baseTag.getAttribute("href");
						if (href != null && !href.trim().equals("") && CommonUtil.isFullUrl(href)) {
							base = href;
							break;
						}
					}

					processFrames(nl, list, main, base, "frame");
					processFrames(nl, list, main, base, "iframe");
				
					// Replaces the file written above with the tree whose frame src attributes now
					// point at local paths.
					FileOutputStream fos = new FileOutputStream(htmlPath);
					fos.write(nl.toHtml().getBytes("UTF-8"));
					fos.close();			
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Runs even after a failure, so the list still advances; only level-1 pages get script
			// processing, and about:blank entries report to the listener instead.
			if (!main.isAboutBlank()) {
				Runnable r = createProcessor(htmlUrl, htmlPath, main.getLevel() == 1, encoding);
	            BackgroundExecutor.execute(r);
			} else {
				listener.finish();
			}

			// Each remaining entry adds a stack frame; children given paths by processFrames are
			// saved in later calls.
			list.remove(main);
			if (list.size() > 0) {		
				main = list.get(0);
				
				save(list, main);
			}				
		}
	}	
	
	/**
	 * 将Frame/iFrame与list中对应的下一级记录匹配，并更新其URL和保存路径
	 */
	protected void processFrames(NodeList nl, List<HtmlObject> list, HtmlObject main, String base, String tagName) {
		try {
			NodeList frames = nl.extractAllNodesThatMatch(new TagNameFilter(tagName), true);
			if (frames == null || frames.size() <= 0) {
				return;
			}

			// index pairs the n-th list entry that passes the filters below (one level deeper,
			// type f or i, id extending main's id) with the n-th tag in document order, so list
			// order must follow page order.
			int index = 0;
			for (HtmlObject hto : list) {
				if (hto.getId().equals(main.getId()) || hto.getLevel() != main.getLevel() + 1) {
					continue;
				}
				
				if (tagName.equals("frame") && !hto.getType().equalsIgnoreCase("f")) {
					continue;
				}
				
				if (tagName.equals("iframe") && !hto.getType().equalsIgnoreCase("i")) {
					continue;
				}
								
				if (!hto.getId().startsWith(main.getId())) {
					continue;
				}

				Tag frame = (Tag) frames.elementAt(index);
				
				// A placeholder URL is replaced by the tag's src, and the entry is then downloaded
				// rather than written from stored content.
				if (hto.getUrl().equals("notfound")) {
					hto.setUrl(frame.getAttribute("src"));
					hto.setNeedsLoad(true);										
				}
				
				String frameUrl = CommonUtil.fullUrl(base, hto.getUrl());				
				String savePath = CommonUtil.getFilePath(frameUrl);
				if (!hto.isNeedsLoad()) {
					savePath = CommonUtil.appendHtmlExt(savePath);
				} else {
					if (hto.getUrl().equals("about:blank")) {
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
				// The URL-derived path, minus its first character, becomes the src; the file goes
				// under the main page's folder, and an entry whose path would leave that folder
				// keeps its tag unchanged.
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
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Canonical paths resolve dot segments; the trailing separator keeps /a/b from accepting
	 * /a/bc, and a null folder means the working directory.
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
	 * Known HTML extensions decide at once; otherwise the parser opens the path, and a content
	 * type starting with text/ or equal to content/unknown counts as HTML, while a parser error
	 * counts as not.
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
		try {	
			String content = main.getContent();
			if (savePath == null || content == null) {
				return ;
			}
			
			OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(savePath), encoding);
			osw.write(content);
			osw.close();
		} catch (Exception ex) {
			ex.printStackTrace();			
		} 		
	}

	/**
	 * Streams the resource to the save path in 8 KB chunks; for HTML the file is read back,
	 * decoded, stored as content and rewritten as UTF-8. The connection is released in every case.
	 */
	protected void saveFile(HtmlObject html) {
		ResourceGetter rg = new ResourceGetter(html.getUrl());				
		try {			
			rg.get(html.getParentUrl(), html.getUrl());
		
			InputStream is = rg.getContentStream();
			String savePath = html.getSavePath();

			if (savePath == null || is == null) {
				return ;
			}
			
			FileOutputStream fos = new FileOutputStream(savePath);
			BufferedInputStream bis = new BufferedInputStream(is);
			
			byte[] buf = new byte[8192];
			int len = 0;
			
			while ((len = bis.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
			
			bis.close();
			fos.close();
						
			// 判断是否为HTML文件
			if (checkHtml(savePath)) {
				String encoding = rg.getEncoding();
				boolean exist = false;
				// Without a response encoding, the first META content naming charset decides:
				// text/html; charset=gbk splits on = into charset and gbk, giving gbk. With no
				// such tag, UTF-8 is assumed.
				if (encoding == null) {
					Parser p = new Parser(savePath);
					NodeList nl = p.extractAllNodesThatMatch(new TagNameFilter("META"));
					for (int i = 0; nl != null && i < nl.size(); i++) {
						Tag meta = (Tag) nl.elementAt(i);
						
						String scontent = meta.getAttribute("content");
						if (scontent == null) {
							continue;
						}
						
						int index = scontent.indexOf("charset");
						if (index > -1) {
							String[] parts = scontent.substring(index).split("=");
							encoding = parts[parts.length-1].trim();
						} 
						
						if (encoding != null) {
							exist = true;
							break;
						}
					}				
					
					if (!exist) {
						encoding = "UTF-8";
					}
				}
	
				html.setHtml(true);
				html.setEncoding(encoding);
				
				bis = new BufferedInputStream(new FileInputStream(savePath));
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				while ((len = bis.read(buf)) != -1) {
					baos.write(buf, 0, len);
				}			
				bis.close();
				
				String content = "";
				if (encoding.equalsIgnoreCase("GBK") || encoding.equalsIgnoreCase("GB2312")
					|| encoding.equalsIgnoreCase("GB18030")) {
					content = new String(baos.toByteArray(), "GBK");
					content = Gbk2Utf8.encode(content);
				} else {
					content = new String(baos.toByteArray(), encoding);
				}	  					
				baos.close();						
				
				html.setContent(content);
	
				fos = new FileOutputStream(savePath);
				OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
				osw.write(content);
				osw.close();
				fos.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			rg.releaseConnection();
		}
	}
	
    /**
     * Only the listener is read when the task runs; the other values are fixed when the task is
     * created.
     */
    protected Runnable createProcessor(final String htmlUrl, final String htmlPath
    	, final boolean processJS, final String encoding) {
    	Runnable r = new Runnable() {
		    public void run() {
		   		HtmlProcessor1 hp = new HtmlProcessor1(htmlUrl, htmlPath, processJS, encoding);
				hp.setListener(listener);
		   		
		   		hp.process();           
		    }
		};
		
		return r;
    }
}
