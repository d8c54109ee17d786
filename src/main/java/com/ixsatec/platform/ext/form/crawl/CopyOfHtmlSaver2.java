/*
 * Saves a crawled page and its frames to disk, one entry of a shared list at a time. save writes
 * the main entry's content, or for entries still to be loaded a generated blank page. For HTML it
 * then parses the content, and processFrames pairs the frame and iframe tags with the list's
 * next-level entries. Each paired tag's src is rewritten to a local path, and the entry's save
 * path and URL are filled in. Each entry then gets a background HtmlProcessor1 task, or a listener
 * countdown for about:blank, before it is removed and save recurses on the new head.
 */
package com.ixsatec.platform.ext.form.crawl;

import com.ixsatec.platform.ext.form.Record;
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

public class CopyOfHtmlSaver2 {

	private boolean force;
	
	private Record record;
	
	/**
	 * Read by each background task when it runs and called directly by save for about:blank
	 * entries, so it must be set before save.
	 */
	private CrawlOverListener listener;
	
	public CrawlOverListener getListener() {
		return listener;
	}

	public void setListener(CrawlOverListener listener) {
		this.listener = listener;
	}

	
	public void process(List<HtmlObject> list, HtmlObject main ) {
		this.save(list, main);
	}
	
	//list holds a page and its sub-resources, such as frames.
	//each entry is saved in turn and removed from the list once handled.
	
	public void save(List<HtmlObject> list, HtmlObject main) {	
		
		String htmlUrl = main.getUrl();
		String htmlPath = main.getSavePath();
		
		FileOutputStream fos = null;
		Reader reader = null;
		String encoding="UTF-8";
		
		try {
			
			// Entries still to be loaded only get blank content here; in debug mode a second copy
			// ending in an underscore keeps the content as it was before the frames are rewritten.
			if(main.isNeedsLoad()) {
				saveFile(main);
			} else {
				saveFile(htmlPath,main, encoding);
				if(SystemConfig.getInstance().isDebug()) saveFile(htmlPath + "_",main, encoding);
			}
			String htmlContent = main.getContent();
			
			if(main.isHtml() && htmlContent != null) {
			
				String base = main.getBase();

					Parser parser = Parser.createParser(htmlContent, "UTF-8");	
				
					NodeList nl = parser.parse(null);
                    
					// Frames and iframes are matched in separate passes, each with its own tag
					// counter.
					processFrames(nl, list, main, base, "frame");
					
					processFrames(nl, list, main, base, "iframe");
					
					
					
					// Overwrites the file written above with markup whose frame src attributes now
					// point at local copies.
					fos = new FileOutputStream(htmlPath);
				    fos.write(nl.toHtml(true).getBytes("UTF-8"));

				
			}
		
		}catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			CloseHelper.closeReader(reader);
			CloseHelper.closeOutputStream(fos);
			if(!main.isAboutBlank()) {
				Runnable processor = createProcessor(htmlUrl, htmlPath, main.getLevel() == 1, encoding, record, force);
				BackgroundExecutor.execute(processor);
			} else {
				listener.finish();
			}
			System.out.println("Remove " + list.size() + " " + main.getUrl());
			// Because the handled entry is removed before recursing on the head, a child entry is
			// reached only after its parent's processFrames has set its save path and URL;
			// recursion depth grows by one per entry.
			list.remove(main);
			if(list.size() > 0) {
				main = list.get(0);
				save(list, main);
			}
			
		}
	}
	
	/**
	 * Pairs the n-th matching tag, in document order, with the n-th qualifying entry: one level
	 * below main, type f for frame or i for iframe, and an id starting with main's id. With main
	 * id 1, two iframe tags and level-2 type-i entries 1-1 and 1-2, the first tag goes to 1-1 and
	 * the second to 1-2. index also advances when an entry fails, so later pairs stay aligned.
	 */
	protected void processFrames(NodeList nl, List<HtmlObject> list, HtmlObject main, String base, String tagName) {
		try {
			
			NodeList frames = nl.extractAllNodesThatMatch(new TagNameFilter(tagName), true);
			if(frames != null && frames.size() > 0) {
				int index = 0;
				for(HtmlObject hto : list) {
					try {
						if(hto.getId().equals(main.getId())) continue;
						if(hto.getLevel() != main.getLevel() + 1) continue;
						if(tagName.equals("frame") && !hto.getType().equalsIgnoreCase("f")) continue;
						if(tagName.equals("iframe") && !hto.getType().equalsIgnoreCase("i")) continue;
						if(hto.getUrl() == null || hto.getId() == null || !hto.getId().startsWith(main.getId())) continue;
						
						Tag frame = (Tag)frames.elementAt(index);
						// A notfound placeholder takes the tag's own src; a tag without src is
						// used up and the entry left unchanged.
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
						
						// Entries that already hold content get an HTML extension, and entries to
						// be loaded get the extension reported by a probe request. about:blank is
						// only flagged, so save skips its processing.
						if(!hto.isNeedsLoad()) {
							savePath = CommonUtil.appendHtmlExt(savePath);
						}else {
							if("about:blank".equals(hto.getUrl())) hto.setAboutBlank(true);
							else {
								
								ResourceGetter resourceGetter = new ResourceGetter(frameUrl);
								resourceGetter.check(main.getUrl(), frameUrl);				
								String ext = resourceGetter.getExt();							
								if(ext != null && !savePath.endsWith(ext)) {
									savePath = savePath + "." + ext;
								}
							}
						}
	
						// The tag gets savePath minus its first character, a path relative to the
						// page, so "/a/b.html" becomes "a/b.html".
						String localPath = FileUtil.unixPath(new File(main.getSavePath()).getParent()) + savePath;
						File saveFolder = new File(main.getSavePath()).getAbsoluteFile().getParentFile();
						// Canonical paths resolve any .. segments; a path leaving the folder
						// throws into the per-entry catch, so the tag keeps its original src and
						// the entry's save path and URL are not updated.
						if(!isInFolder(saveFolder, new File(localPath))) {
							throw new IOException("Frame path is outside of the save folder: " + frameUrl);
						}
	
						//point the frame at the local copy
						frame.setAttribute("src", savePath.substring(1));
						
						savePath = localPath;
						hto.setSavePath(savePath);
						hto.setParentUrl(main.getUrl());
						hto.setUrl(frameUrl);

						index++;
					}catch(Exception ex) {
						index++;
					}
				}	
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The trailing separator stops a sibling such as /data/site2 from counting as inside
	 * /data/site; a null folder gives false.
	 */
	private static boolean isInFolder(File folder, File file) throws IOException {
		if(folder == null) return false;
		String base = folder.getCanonicalPath();
		if(!base.endsWith(File.separator)) base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	protected  boolean checkHtml(String savePath) {
		try {
			if (savePath.endsWith("htm") || savePath.endsWith("html") || savePath.endsWith("shtml") || savePath.endsWith("xhtml"))
				return true;		
			String type;
			try {
				type = new Parser(savePath).getConnection().getContentType();
			} catch (ParserException ex) {
				return false;
			}
			return type.startsWith("text/") || type.equals("content/unknown");
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * A null path or content writes nothing; errors are only printed.
	 */
	protected void saveFile(String savePath, HtmlObject main, String encoding) {	
		OutputStreamWriter osw = null;
		try {
			String content = null;		
			content =  main.getContent();
			if(savePath == null || content == null) return;
			osw = new OutputStreamWriter(new FileOutputStream(savePath), encoding);
			osw.write(content);
		}catch(Exception ex) {
			ex.printStackTrace();
		} finally {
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
	 * Writes nothing to disk: it swaps in a blank page built for the save path and marks it UTF-8
	 * HTML, so save then parses it and writes it at that path.
	 */
	protected void saveFile(HtmlObject html) {	
		String savePath = html.getSavePath();
		String blankHtml = CommonUtil.createBlankHtml(savePath);		
		html.setContent(blankHtml);
		html.setHtml(true);
		html.setEncoding("UTF-8");
	}
	
	/**
	 * processJS is true only for level-1 entries; the task reads the listener field when it runs,
	 * not when it is created.
	 */
	protected Runnable createProcessor(final String htmlUrl, final String htmlPath, final boolean processJS, final String encoding, final Record record, final boolean force) {
		Runnable task = new Runnable() {
			public void run() {
					HtmlProcessor1 htmlProcessor = new HtmlProcessor1(htmlUrl, htmlPath, processJS, encoding) ;
					htmlProcessor.setListener(listener);
					htmlProcessor.setForce(force);
					htmlProcessor.setRecord(record);
					htmlProcessor.process();	
			}
		};
		return task;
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
