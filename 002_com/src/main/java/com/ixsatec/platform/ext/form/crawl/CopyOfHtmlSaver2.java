/*
 * Writes a crawled page and its frame children to disk one entry at a time, working through a
 * shared list of HtmlObject entries. save writes the head entry's content, or a generated blank
 * page when it must be loaded. It then parses the content with htmlparser and lets processFrames
 * pair frame and iframe tags with queued children and rewrite their src to local paths. The
 * rewritten markup then overwrites the saved file. Each entry is then removed, handed to a
 * background HtmlProcessor1 job (or finishes the listener for about:blank), and save recurses on
 * the new head until the list is empty.
 */
package com.ixsatec.platform.ext.form.crawl;

import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.runtime.BackgroundExecutor;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;
import com.ixsatec.platform.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.List;

import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class CopyOfHtmlSaver2 {
	/**
	 * Passed unchanged to every HtmlProcessor1 job built in createProcessor.
	 */
	private boolean force;
	private Record record;
	/**
	 * Handed to each background processor and called directly for about:blank entries, so it must
	 * be set before save reaches one.
	 */
	private CrawlOverListener listener;

	public CrawlOverListener getListener() {
		return listener;
	}

	public void setListener(CrawlOverListener listener) {
		this.listener = listener;
	}

	public void process(List<HtmlObject> list, HtmlObject main) {
		save(list, main);
	}
	
	/**
	 * Mutates list: main is removed and the next call takes element 0, so main is expected to be
	 * the head; each call shrinks the list by one, so three entries give three nested saves.
	 */
	public void save(List<HtmlObject> list, HtmlObject main) {
		String htmlUrl = main.getUrl();
		String htmlPath = main.getSavePath();
		
		FileOutputStream fos = null;
		Reader reader = null;
		
		String encoding = "UTF-8";
		
		try {
			// Entries to be loaded get a blank placeholder; others are written as-is, plus an
			// unmodified copy at path plus underscore in debug mode.
			if(main.isNeedsLoad()) {
				saveFile(main);				
			}else {
				saveFile(htmlPath, main, encoding);
				
				if(SystemConfig.getInstance().isDebug()) {
					saveFile(htmlPath + "_", main, encoding);
				}
			}
			
			String htmlContent = main.getContent();
			
			// Non-HTML or empty content stops here, but the finally block still schedules
			// processing and advances the list.
			if(!main.isHtml() || htmlContent == null)
				return;
			
			String base = main.getBase();

			if(!main.isAboutBlank()) {
			}
															
			Parser parser = Parser.createParser(htmlContent, "UTF-8");
			NodeList nl = parser.parse(null);
			
			// Frames are handled before iframes; each pass walks the whole list but only touches
			// children of the matching type.
			processFrames(nl, list, main, base, "frame");
			processFrames(nl, list, main, base, "iframe");
			
			// Replaces the file written above so frame src attributes now point at local copies.
			fos = new FileOutputStream(htmlPath);
			fos.write(nl.toHtml(true).getBytes("UTF-8"));
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally {
			CloseHelper.closeReader(reader);
			CloseHelper.closeOutputStream(fos);
			
			// Runs even after an exception; processJS is true only for the level-1 top page.
			if(!main.isAboutBlank()) {
				Runnable r = createProcessor(htmlUrl, htmlPath, 
						main.getLevel() == 1, encoding, record, force);
				BackgroundExecutor.execute(r);
			}else {
				listener.finish();
			}
			
			System.out.println("Remove " + list.size() + " " + main.getUrl());
			
			list.remove(main);
			
			if(list.size() > 0) {
				main = list.get(0);
				save(list, main);
			}
		}
	}	

	/**
	 * Pairs tags named tagName, in document order, with qualifying entries in list order; a
	 * qualifying entry is a direct child (level one deeper, id prefixed by main's id) typed f for
	 * frame or i for iframe, and index moves once per qualifying entry so the nth child takes the
	 * nth tag.
	 */
	protected void processFrames(NodeList nl, List<HtmlObject> list, 
			HtmlObject main, String base, String tagName) {
		try {
			NodeList frames = nl.extractAllNodesThatMatch(new TagNameFilter(tagName), true);
			if(frames == null || frames.size() <= 0) return;
			
			int index = 0;
			for(HtmlObject hto : list) {
				try {
					if(hto.getId().equals(main.getId())) continue;
					if(hto.getLevel() != main.getLevel() + 1) continue;
					
					if(tagName.equals("frame") && !hto.getType().equalsIgnoreCase("f")) {
						continue;
					}else if(tagName.equals("iframe") && !hto.getType().equalsIgnoreCase("i")) {
						continue;
					}
					
					if(hto.getUrl() == null || hto.getId() == null) continue;
					if(!hto.getId().startsWith(main.getId())) continue;
					
					Tag frame = (Tag)frames.elementAt(index);
										
					// A child whose url is notfound takes the tag's src and is marked for loading;
					// with no src it is skipped but still uses up its tag.
					if("notfound".equals(hto.getUrl())) {
						hto.setUrl(frame.getAttribute("src"));
						if(hto.getUrl() == null) {
							index++;
							continue;
						}
						
						hto.setNeedsLoad(true);
					}
										
					String frameUrl = CommonUtil.fullUrl(base, hto.getUrl());					
					String savePath = CommonUtil.getFilePath(frameUrl);
					// Children with content just get an html extension; ones to be loaded are
					// either flagged about:blank or probed by ResourceGetter, so a path /a/b with
					// ext png becomes /a/b.png.
					if(!hto.isNeedsLoad()) {
						savePath = CommonUtil.appendHtmlExt(savePath);
					}else {
						if("about:blank".equals(hto.getUrl())) {
							hto.setAboutBlank(true);
						}else {
							ResourceGetter rg = new ResourceGetter(frameUrl);
							rg.check(main.getUrl(), frameUrl);						
							String ext = rg.getExt();
							if(ext != null && !savePath.endsWith(ext)) {
								savePath = savePath + "." + ext;
							}
						}					
					}
					
					// The tag gets the path minus its first character so it resolves relative to
					// the parent page, while the entry stores the path under the parent file's
					// directory.
					frame.setAttribute("src", savePath.substring(1));
					savePath = FileUtil.unixPath(new File(
							main.getSavePath()).getParent()) + savePath;
					hto.setSavePath(savePath);
					hto.setParentUrl(main.getUrl());
					hto.setUrl(frameUrl);
					index++;
				}catch(Exception ex) {
					index++;
				}
			}	
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	protected boolean checkHtml(String savePath) {
		try {
			if(savePath.endsWith("htm") ||  
					savePath.endsWith("html") || 
					savePath.endsWith("shtml") ||
					savePath.endsWith("xhtml")) {
				return true;
			}
			
			try  {
				String type = new Parser(savePath).getConnection().getContentType();
				return type.startsWith("text/") || type.equals("content/unknown");
			}catch(ParserException ex) {
				return false;
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Does nothing when savePath or the content is null.
	 */
	protected void saveFile(String savePath, HtmlObject main, String encoding) {
		OutputStreamWriter osw = null;
		
		try {			
			String content = main.getContent();
			if(savePath == null || content == null) return;
			
			osw = new OutputStreamWriter(new FileOutputStream(savePath), encoding);
			osw.write(content);
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally {
			CloseHelper.closeWriter(osw);
		}
	}

	protected void saveFile1(HtmlObject html) {
		String savePath = html.getSavePath();
		if(savePath == null) return;
		
		Reader reader = null;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		
		CloseHelper.closeReader(reader);
		CloseHelper.closeWriter(osw);
		CloseHelper.closeOutputStream(fos);
	}
	
	/**
	 * Writes no file: swaps the content for a blank page built from savePath and marks it as UTF-8
	 * HTML, so save parses it like fetched markup.
	 */
	protected void saveFile(HtmlObject html) {
		String savePath = html.getSavePath();
		String blankHtml = CommonUtil.createBlankHtml(savePath);
		html.setContent(blankHtml);
		html.setHtml(true);
		html.setEncoding("UTF-8");
	}
	
	/**
	 * The job reads the listener field when it runs, not when it is built.
	 */
	protected Runnable createProcessor(final String htmlUrl, final String htmlPath, 
			final boolean processJS, final String encoding, final Record record, 
			final boolean force) {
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
