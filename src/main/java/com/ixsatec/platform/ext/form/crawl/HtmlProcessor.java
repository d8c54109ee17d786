/*
 * Rewrites a saved HTML page in place so that it points at local copies of its stylesheets,
 * images, embeds and background images, and downloads each of those resources next to the page.
 * process() decodes the file with the given encoding and parses it with Jericho. It can optionally
 * strip scripts, then runs the download passes; every pass records its attribute edits in one
 * shared OutputDocument, which is then written back over the same file. Resource URLs are resolved
 * against htmlUrl and mapped to a relative path by CommonUtil.getFilePath, then saved under the
 * page's parent folder. Any target whose canonical path falls outside that folder is skipped.
 */
package com.ixsatec.platform.ext.form.crawl;

import au.id.jericho.lib.html.Attributes;
import au.id.jericho.lib.html.OutputDocument;
import au.id.jericho.lib.html.Source;
import au.id.jericho.lib.html.StartTag;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlProcessor {

	private String htmlUrl;
	private String htmlPath;
	private boolean processJS = false;	
	private String encoding = "UTF-8";	
	
	public HtmlProcessor(String htmlUrl, String htmlPath, boolean processJS, String encoding) {
		this.htmlUrl = htmlUrl;
		this.htmlPath = htmlPath;
		this.processJS = processJS;
		this.encoding = encoding;
	}

	/**
	 * The passes must finish before the write, because the OutputDocument applies edits by
	 * position in the parsed source. The input streams are closed before the same path is reopened
	 * for output. Any exception is printed and not thrown, and the page is left unchanged if the
	 * failure comes before the write.
	 */
	public void process() {

		try {
			FileInputStream fis = new FileInputStream(htmlPath);
			InputStreamReader isr = new InputStreamReader(fis, encoding);
			Source source = new Source(isr);
			source.fullSequentialParse();
			OutputDocument outputDocument = new OutputDocument(source);
			if (processJS) {
				processScript(source, outputDocument);
			}
			downloadCss(source, outputDocument);
			downloadImage(source, outputDocument);
			downloadFlash(source, outputDocument);
			downloadBackground(source, outputDocument);
			fis.close();
			isr.close();
			OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(
					htmlPath), encoding);
			try {
				outputDocument.writeTo(osw);
			} finally {
				osw.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Removes every script element. On each body tag it blanks onload, or blanks onunload only
	 * when there is no onload.
	 */
	public void processScript(Source source, OutputDocument output) {
		List scripts = source.findAllElements("script");
		output.remove(scripts);
		
		List bodyTag = source.findAllStartTags("body");
		Iterator i = bodyTag.iterator();
		while (i.hasNext()) {
			StartTag startTag = (StartTag) i.next();
			Attributes attributes = startTag.getAttributes();
			if (attributes == null) {
				continue;
			}
			// Jericho returns the tag's attributes as a map, and changes to that map are what get
			// written out for the tag.
			Map newAttrs = output.replace(attributes, true);
			if (newAttrs.containsKey("onload")) {
				newAttrs.put("onload", "");
			}else if(newAttrs.containsKey("onunload")) {
				newAttrs.put("onunload", "");
			}
		}
	}

	/**
	 * Handles only link tags whose rel equals "stylesheet" ignoring case and that have an href.
	 * The inner try means one failing stylesheet does not stop the rest.
	 */
	public void downloadCss(Source source, OutputDocument output) {
		try {
			List linkStartTags = source.findAllStartTags("link");
			Iterator i = linkStartTags.iterator();
			while (i.hasNext()) {
				StartTag startTag = (StartTag) i.next();
				try {
				Attributes attributes = startTag.getAttributes();

				if (attributes == null) {
					continue;
				}

				String rel = attributes.getValue("rel");
				if (!"stylesheet".equalsIgnoreCase(rel)) {
					continue;
				}
				
				String href = attributes.getValue("href");
				if (href == null) {
					continue;
				}

				String resourceUrl = CommonUtil.fullUrl(htmlUrl, href);
				String savePath = CommonUtil.getFilePath(resourceUrl);
				Map newAttributes = output.replace(attributes, true);
				// Drops the first character of the mapped path so the href is relative to the
				// page. For example, if getFilePath gives "/css/a.css", the href becomes
				// "css/a.css" and the file goes to parent + "/css/a.css".
				newAttributes.put("href", savePath.substring(1));
				savePath = new File(htmlPath).getParent() + savePath;
				// The href is already rewritten at this point, even when the download is skipped.
				if (!isInsideFolder(savePath)) {
					continue;
				}
				download(resourceUrl, savePath);

				// The downloaded stylesheet is re-read and rewritten as UTF-8 line by line.
				// Background URLs are resolved against the stylesheet's own URL, not the page's.
				StringWriter sw = new StringWriter();
				InputStreamReader isr = new InputStreamReader(
						new FileInputStream(savePath), "UTF-8");
				BufferedReader br = new BufferedReader(isr);
				String html = null;
				while ((html = br.readLine()) != null) {
					html = processByRegex(resourceUrl, CrawlPatterns.BACKGROUND_PATTERN, html);
					sw.write(html + "\n");
				}
				br.close();
				isr.close();
				FileOutputStream fos = new FileOutputStream(savePath);
				OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
				osw.write(sw.toString());
				sw.close();
				osw.close();
				fos.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The pattern must have three groups. Group 2 is the URL, and groups 1 and 3 are kept around
	 * it. An empty or blank URL leaves the match as it is. Otherwise the URL is downloaded to the
	 * page folder under its bare file name, so the result is flat, not mirrored. For example,
	 * url(img/bg.png) becomes url(bg.png) if getFileName gives "bg.png".
	 */
	public String processByRegex(String absoluteURL, Pattern p, String html) {
		Matcher m = p.matcher(html);
		StringBuffer sb = new StringBuffer();		
		while (m.find()) {
			String resourceURL = m.group(2);			
			if (resourceURL == null || resourceURL.trim().equals("")) {
				m.appendReplacement(sb, "$1$2$3");
				continue;
			}
			resourceURL = CommonUtil.fullUrl(absoluteURL, resourceURL);
			String fileName = CommonUtil.getFileName(resourceURL);
			String filePath = new File(htmlPath).getParent() + "/" + fileName;
			download(resourceURL, filePath);
			m.appendReplacement(sb, "$1" + fileName + "$3");
		}		
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Mirrors each img src to a path under the page folder. The folder check is left to
	 * download().
	 */
	public void downloadImage(Source source, OutputDocument output) {
		List imageTags = source.findAllStartTags("img");
		Iterator i = imageTags.iterator();
		while (i.hasNext()) {

			StartTag startTag = (StartTag) i.next();
			Attributes attributes = startTag.getAttributes();
			if (attributes == null) {
				continue;
			}

			String src = attributes.getValue("src");
			if (src == null) {
				continue;
			}

			String resourceUrl = CommonUtil.fullUrl(htmlUrl, src);
			String savePath = CommonUtil.getFilePath(resourceUrl);

			Map newAttributes = output.replace(attributes, true);
			newAttributes.put("src", savePath.substring(1));
			savePath = new File(htmlPath).getParent() + savePath;
			download(resourceUrl, savePath);
		}
	}

	/**
	 * Same handling as images, applied to the src of embed tags.
	 */
	public void downloadFlash(Source source, OutputDocument output) {
		List flashTags = source.findAllStartTags("embed");
		Iterator i = flashTags.iterator();
		while (i.hasNext()) {

			StartTag startTag = (StartTag) i.next();
			Attributes attributes = startTag.getAttributes();
			if (attributes == null) {
				continue;
			}

			String src = attributes.getValue("src");
			if (src == null) {
				continue;
			}

			String resourceUrl = CommonUtil.fullUrl(htmlUrl, src);
			String savePath = CommonUtil.getFilePath(resourceUrl);
			Map newAttributes = output.replace(attributes, true);
			newAttributes.put("src", savePath.substring(1));

			savePath = new File(htmlPath).getParent() + savePath;
			download(resourceUrl, savePath);
		}
	}

	/**
	 * Sets target="_blank" on every anchor tag that has attributes.
	 */
	public void processHyperlink(Source souce, OutputDocument output) {
		List aTags = souce.findAllStartTags("a");
		Iterator i = aTags.iterator();
		while (i.hasNext()) {
			StartTag startTag = (StartTag) i.next();
			Attributes attributes = startTag.getAttributes();
			if (attributes == null) {
				continue;
			}
			Map newAttributes = output.replace(attributes, true);
			newAttributes.put("target", "_blank");
		}
	}

	/**
	 * Scans every start tag. A background attribute is mirrored by path like an image. A style
	 * attribute has its URLs flattened by processByRegex, resolved against the page URL.
	 */
	public void downloadBackground(Source source, OutputDocument output) {
		List backgroundTags = source.findAllStartTags();
		Iterator i = backgroundTags.iterator();
		while (i.hasNext()) {

			StartTag startTag = (StartTag) i.next();
			Attributes attributes = startTag.getAttributes();
			if (attributes == null) {
				continue;
			}

			String background = attributes.getValue("background");
			String style = attributes.getValue("style");
			if (background == null && style == null) {
				continue;
			}

			Map newAttributes = output.replace(attributes, true);
			if (background != null) {
				String resourceUrl = CommonUtil.fullUrl(htmlUrl, background);
				String savePath = CommonUtil.getFilePath(resourceUrl);
				newAttributes.put("background", savePath.substring(1));
				savePath = new File(htmlPath).getParent() + savePath;

				download(resourceUrl, savePath);
			}

			if (style == null) {
				continue;
			}
			
			style = processByRegex(htmlUrl, CrawlPatterns.BACKGROUND_PATTERN,
					style);
			newAttributes.put("style", style);
		}
	}

	/**
	 * Central guard: nothing is fetched unless savePath canonically lies inside the page's folder.
	 */
	protected void download(String resourceUrl, String savePath) {
		if (!isInsideFolder(savePath)) {
			return;
		}
		ResourceGetter rg = new ResourceGetter(resourceUrl);
		rg.download(htmlUrl, resourceUrl, savePath);
	}

	/**
	 * Canonical paths resolve ".." and links before the comparison. The trailing separator stops
	 * "/site/pages2/x" from passing as inside "/site/pages". Any error counts as outside.
	 */
	private boolean isInsideFolder(String path) {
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
}
