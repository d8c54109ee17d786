/*
 * Saves a queue of crawled pages and frames one entry at a time, calling itself on the head of the
 * list until the list is empty. For each entry it either fetches the page or writes the content it
 * already holds, and drops entries that are not HTML. It adopts any <base> href, aligns the meta
 * charset, and assigns save paths and local src values to the matching child frame and iframe
 * entries still in the list. It also rewrites backgrounds inside style elements, then writes the
 * page back. The resource downloads are handed to an HtmlProcessor run by BackgroundExecutor.
 * Children configured here are saved by later calls, because they stay in the shared list.
 */
package com.ixsatec.platform.ext.form.crawl;

import au.id.jericho.lib.html.Attribute;
import au.id.jericho.lib.html.Attributes;
import au.id.jericho.lib.html.Element;
import au.id.jericho.lib.html.OutputDocument;
import au.id.jericho.lib.html.Segment;
import au.id.jericho.lib.html.Source;
import au.id.jericho.lib.html.StartTag;

import com.ixsatec.platform.runtime.BackgroundExecutor;
import com.ixsatec.platform.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;

public class HtmlSaver {

	/**
	 * The list is a shared work queue that this method mutates. Each call removes main and makes
	 * at most one further call on the new head, so the recursion depth grows with the number of
	 * entries.
	 */
	public void save(List<HtmlObject> list, HtmlObject main) {

		try {
			String htmlUrl = main.getUrl();
			String htmlPath = main.getSavePath();
			// A null save path is what frame entries get when their target lies outside the page
			// folder. Such entries are dropped here.
			if (htmlPath == null) {
				list.remove(main);
				if (list.size() > 0) {
					save(list, list.get(0));
				}
				return;
			}
			Source source = null;
			String encoding = "UTF-8";

			if (main.isNeedsLoad()) {
				ResourceGetter rg = new ResourceGetter(main.getUrl());
				try {
					rg.get(main.getParentUrl(), main.getUrl());
					InputStream is = rg.getContentStream();
					if(is == null) {
						list.remove(main);
						if (list.size() > 0) {
							save(list, list.get(0));
						}
						return;
					}
					saveFile(htmlPath, is);
					// Only fetched files that parse into at least one element are treated as HTML.
					main.setHtml(checkHtml(main.getSavePath()));
				} finally {
					rg.releaseConnection();
				}
			} else {
				saveFile(htmlPath, main.getContent(), encoding);	
				// Writes a second copy at the same path with "_" appended.
				saveFile(htmlPath + "_", main.getContent(), encoding);
			}
			

			if (!main.isHtml()) {
				list.remove(main);
				if (list.size() > 0) {
					save(list, list.get(0));
				}
				return;
			}

			FileInputStream fis = new FileInputStream(htmlPath);

			// For fetched files Jericho detects the encoding from the bytes, with UTF-8 used when
			// none is found. Held content was written as UTF-8, so it is decoded the same way.
			if (main.isNeedsLoad()) {
				source = new Source(fis);

				encoding = source.getEncoding();
				encoding = encoding != null
						&& !encoding.trim().equals("") ? encoding
						: "UTF-8";
			} else {
				InputStreamReader isr = new InputStreamReader(fis, encoding);
				source = new Source(isr);
			}

			source.fullSequentialParse();
			OutputDocument output = new OutputDocument(source);

			StartTag base = source.findNextStartTag(0, "base");
			if (base != null) {
				Attribute href = base.getAttributes().get("href");
				if (href != null) {
					htmlUrl = href.getValue();
					if (!htmlUrl.endsWith("/"))
						htmlUrl += "/";

					output.remove(base);
				}
			}

			// 先处理meta字符集
			if (!main.isNeedsLoad()) {
				// Only held content is affected. Since it was written as UTF-8, its declared
				// charset is set to match, giving "text/html; charset=UTF-8".
				List<StartTag> metas = source.findAllStartTags("meta");
				for (int i = 0; metas != null && i < metas.size(); i++) {
					StartTag meta = metas.get(i);
					Attributes attrs = meta.getAttributes();
					if (attrs != null) {
						Attribute content = attrs.get("content");
						Attribute httpEquiv = attrs.get("http-equiv");
						if (content != null && httpEquiv != null
								&& "content-type".equalsIgnoreCase(httpEquiv.getValue())) {
							Map newAttrs = output.replace(attrs, true);
							newAttrs.put("content", "text/html; charset="
									+ encoding);
						}
					}
				}
			}

			// 处理框架
			List<StartTag> frames = source.findAllStartTags("frame");
			// Pairs the nth qualifying list entry with the nth frame tag in document order. An
			// entry qualifies when its level is one deeper than main's, its type is "f", and its
			// id starts with main's id. A URL of "notfound" takes the tag's src and forces a
			// fetch.
			int index = 0;
			if (frames != null && frames.size() > 0) {
				for (HtmlObject hto : list) {
					if (hto.getId().equals(main.getId())) {
						continue;
					}
					if (hto.getLevel() != main.getLevel() + 1) {
						continue;
					}
					if (!(hto.getType().equalsIgnoreCase("f"))) {
						continue;
					}
					if (!hto.getId().startsWith(main.getId())) {
						continue;
					}
					Map attrs = output.replace(frames.get(index).getAttributes(), true);
					if(hto.getUrl().equals("notfound")){
						hto.setUrl((String) attrs.get("src"));
						hto.setNeedsLoad(true);
					}			
					String frameUrl = CommonUtil.fullUrl(htmlUrl, hto.getUrl());
					String savePath = CommonUtil.getFilePath(frameUrl);
					attrs.put("src", savePath.substring(1));
					savePath = FileUtil.unixPath(new File(htmlPath).getParent())
							+ savePath;
					// A null path here makes the entry be dropped when its turn comes.
					hto.setSavePath(isInsideFolder(htmlPath, savePath) ? savePath : null);
					hto.setParentUrl(htmlUrl);
					hto.setUrl(frameUrl);
					index++;
				}
			}
			
			// 处理嵌套框架
			List<StartTag> iframes = source.findAllStartTags("iframe");
			// Same pairing for iframes, with entries of type "i".
			index = 0;
			if (iframes != null && iframes.size() > 0) {
				for (HtmlObject hto : list) {
					if (hto.getId().equals(main.getId())) {
						continue;
					}
					if (hto.getLevel() != main.getLevel() + 1) {
						continue;
					}
					if (!(hto.getType().equalsIgnoreCase("i"))) {
						continue;
					}
					if (!hto.getId().startsWith(main.getId())) {
						continue;
					}
					Map attrs = output.replace(iframes.get(index).getAttributes(), true);
					if(hto.getUrl().equals("notfound")){
						hto.setUrl((String) attrs.get("src"));
						hto.setNeedsLoad(true);
					}
					String frameUrl = CommonUtil.fullUrl(htmlUrl, hto.getUrl());
					String savePath = CommonUtil.getFilePath(frameUrl);
					attrs.put("src", savePath.substring(1));
					savePath = FileUtil.unixPath(new File(htmlPath).getParent())
							+ savePath;
					hto.setSavePath(isInsideFolder(htmlPath, savePath) ? savePath : null);
					hto.setUrl(frameUrl);
					hto.setParentUrl(htmlUrl);
					index++;
				}
			}

			// 处理style元素中的背景图片
			List<Element> styles = source.findAllElements("style");
			// The processor is used only for its regex rewrite. Its downloads run right here, not
			// in the background.
			for (Element style : styles) {
				Segment content = style.getContent();
				HtmlProcessor hp = new HtmlProcessor(htmlUrl, htmlPath, false, encoding);
				String result = hp.processByRegex(htmlUrl, CrawlPatterns.BACKGROUND_PATTERN, content.toString());
				output.replace(content, result);										
			}
			
			fis.close();
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(
					htmlPath), encoding);
			output.writeTo(writer);
			writer.close();
			
			// main leaves the queue before its resources start downloading.
			list.remove(main);
			
			//后台下载页面引用的资源
			Runnable r = createProecssor(htmlUrl, htmlPath, main.getLevel() == 1, encoding);			
			BackgroundExecutor.execute(r);
			
			if (list.size() > 0) {
				main = list.get(0);
				save(list, main);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			list.remove(main);
			if (list.size() > 0) {
				save(list, list.get(0));
			}
		}
	}

	private boolean isInsideFolder(String htmlPath, String path) {
		try {
			File folder = new File(htmlPath).getAbsoluteFile().getParentFile();
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * True when the file parses into at least one element. Any error gives false.
	 */
	protected boolean checkHtml(String savePath) {
		try {
			FileInputStream fis = new FileInputStream(savePath);
			Source source = new Source(fis);
			List list = source.findAllElements();
			fis.close();
			return list != null && list.size() > 0;
		} catch (Exception ex) {
			ex.printStackTrace();			
			return false;
		}
	}

	/**
	 * Errors are printed, not thrown, so save() goes on with whatever is on disk.
	 */
	protected void saveFile(String savePath, String content, String encoding) {
		try {
			OutputStreamWriter osw = new OutputStreamWriter(
					new FileOutputStream(savePath), encoding);
			osw.write(content);
			osw.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Copies the stream in 8 KB chunks and closes the given input stream as well.
	 */
	protected void saveFile(String savePath, InputStream is) {
		try {
			FileOutputStream fos = new FileOutputStream(savePath);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buf = new byte[8192];
			int len = 0;
			while ((len = bis.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
			bis.close();
			fos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	protected Runnable createProecssor(final String htmlUrl, 
			final String htmlPath,
			final boolean processJS,
			final String encoding) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				HtmlProcessor hp = new HtmlProcessor(htmlUrl, htmlPath, processJS, encoding);
				hp.process();
			}			
		};
		return r;
	}
}
