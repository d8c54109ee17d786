/*
 * Rewrites a parsed HTML page so that it can be served offline from a local resource store.
 * visitTag is called for each tag. It first fixes the charset declaration and handles base tags.
 * It then passes the same tag through six process methods, and each of them checks the tag type
 * itself. For every stylesheet, image, embed or background URL, the visitor asks CrawlDBOperations
 * whether that absolute URL is already stored. If it is, the attribute is replaced with a
 * baseUrl?rid=id link. If not, the resource is downloaded under the configured base path,
 * committed with its MD5 hash, and linked the same way. Inline and file CSS go through
 * processByRegex, so url references inside styles are handled the same way.
 */
package com.ixsatec.platform.ext.form.crawl;

import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.crawl.db.CrawlDBOperations;
import com.ixsatec.platform.ext.form.crawl.db.ResourceIndex;
import com.ixsatec.platform.util.CloseHelper;
import com.twmacinta.util.MD5;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.Attribute;
import org.htmlparser.Node;
import org.htmlparser.Remark;
import org.htmlparser.Tag;
import org.htmlparser.Text;
import org.htmlparser.tags.BaseHrefTag;
import org.htmlparser.tags.BodyTag;
import org.htmlparser.tags.HeadTag;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.MetaTag;
import org.htmlparser.tags.ScriptTag;
import org.htmlparser.tags.StyleTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.visitors.NodeVisitor;

/**
 * Holds per-page state (page URL, encodings, record, base URL). One instance should therefore be
 * configured with the setters before visiting a single page.
 */
public class ResourceUrlReplaceVisitor extends NodeVisitor {

	/**
	 * Passed unchanged to saveResource and commitResource, which tie each stored resource to this
	 * record.
	 */
	private Record record;
	/**
	 * When false, processScript returns at once and scripts and body event handlers are kept as
	 * they are.
	 */
	private boolean processJS = false;	
	
	
	//解析页面的原始url
	private String htmlUrl;
	/**
	 * Held and exposed by its accessors only; none of the rewriting logic reads it.
	 */
	private String htmlPath;
	private String encoding;		//现在的文件编码
	private String sourceEncoding;	//原来的文件编码
	/**
	 * When true, a resource that checkExist already finds is downloaded and committed again
	 * instead of reusing the stored id.
	 */
	private boolean force;	
	
	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public boolean isProcessJS() {
		return processJS;
	}

	public void setProcessJS(boolean processJS) {
		this.processJS = processJS;
	}

	public String getHtmlUrl() {
		return htmlUrl;
	}

	public void setHtmlUrl(String htmlUrl) {
		this.htmlUrl = htmlUrl;
	}

	public String getHtmlPath() {
		return htmlPath;
	}

	public void setHtmlPath(String htmlPath) {
		this.htmlPath = htmlPath;
	}

	/**
	 * A script tag loses its src and all of its inline content, so it is kept as an empty element.
	 * A body tag loses its onload and onunload handlers.
	 */
	protected void processScript(Tag tag) {
		if (!processJS) {
			return;
		}
		if (tag instanceof ScriptTag) {
			tag.removeAttribute("src");
			tag.setChildren(new NodeList());
		}else if(tag instanceof BodyTag){
			tag.removeAttribute("onload");
			tag.removeAttribute("onunload");
		}
	}

	/**
	 * 分析css文件并且做文件的替换
	 * @param rg 当前的连接下载类
	 * @param baseUrl 当前css的Url，用来做url相对地址转绝对地址
	 * @param savePath css文件的存放位置
	 */
	protected void analysisCss(ResourceGetter rg, String baseUrl,
			String savePath) {
		InputStreamReader isr = null;
		BufferedReader br = null;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		StringWriter sw = null;
		try {

			// An encoding of "gzip" names a content encoding rather than a charset, so it is
			// treated like an unknown one.
			String enc = rg.getEncoding();
			if (enc == null || enc.equals("gzip")) {
				enc = this.sourceEncoding; // 如果无法识别就以页面的编码来进行处理
			}
			// The whole file is buffered in memory before any output is opened, because the output
			// stream on the same path truncates the file.
			sw = new StringWriter();
			isr = new InputStreamReader(new FileInputStream(savePath), enc);
			br = new BufferedReader(isr);
			String html = null;
			while ((html = br.readLine()) != null) {
				html = processByRegex(baseUrl, CrawlPatterns.BACKGROUND_PATTERN,
						html);
				// Every line ends with \r\n in the rewritten file, whatever the original line
				// endings were.
				sw.write(html + "\r\n");
			}
			// The rewritten CSS is always stored as UTF-8, even if it was read in a different
			// charset.
			fos = new FileOutputStream(savePath);
			osw = new OutputStreamWriter(fos, "UTF-8");
			osw.write(sw.toString());

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			CloseHelper.closeReader(br);
			CloseHelper.closeReader(isr);
			CloseHelper.closeWriter(sw);
			CloseHelper.closeWriter(osw);
			CloseHelper.closeOutputStream(fos);
		}
	}

	/**
	 * 处理当前标签的css连接和css样式值
	 * @param tag
	 */
	protected void processCss(Tag tag) {
		try {
			// A link tag is only handled when its rel contains "stylesheet", in any case, and its
			// href is not blank.
			if (tag.getTagName().equalsIgnoreCase("link")) // 如果是引用的css文件
			{
				String rel = tag.getAttribute("rel");
				if (rel == null || rel.toLowerCase().indexOf("stylesheet") < 0) {
					return;
				}
				String href = tag.getAttribute("href");
				if (href == null || href.trim().equals("")) {
					return;
				}
				// The URL is resolved against the current base, so a base tag seen earlier in the
				// page changes the result.
				String resourceUrl = CommonUtil.fullUrl(this.getBase(), href);
				// 先判断该资源是否已经下载过
				Long resourceId = CrawlDBOperations.getOperations().checkExist(
						resourceUrl);
				if (resourceId != null && !force) // 如果已经下载过
				{
					tag.setAttribute("href", CrawlConfig.getConfig()
							.getBaseUrl()
							+ "?rid=" + resourceId);
				} else {
					ResourceIndex index = CrawlDBOperations.getOperations()
							.saveResource(resourceUrl, record);
					if (index != null) {
						String savePath = index.getSavePath();
						savePath = CommonUtil.getFilePathWithExt(savePath,
								resourceUrl);
						String filePath = CrawlConfig.getConfig().getBasePath()
								+ savePath;
						// ".css" is added to the path on disk after the extension step, so that
						// analysisCss reads and rewrites the stylesheet at this name.
						filePath = filePath  + ".css";
						ResourceGetter rg = new ResourceGetter(resourceUrl);
						rg.download(htmlUrl, resourceUrl, filePath);
						// The stylesheet is rewritten before it is hashed, so the MD5 passed to
						// commitResource covers the rewritten content.
						this.analysisCss(rg, resourceUrl, filePath);
						index = CrawlDBOperations.getOperations()
								.commitResource(index,
										MD5.asHex(MD5.getHash(new File(filePath))),
										savePath, record);
						tag.setAttribute("href", CrawlConfig.getConfig()
								.getBaseUrl()
								+ "?rid=" + index.getId());
					}
				}
			} else if (tag instanceof StyleTag) {
				// Inline style code is rewritten with the page base, while stylesheet files use
				// their own URL as the base.
				String style = ((StyleTag) tag).getStyleCode();
				if (style != null && !style.trim().equals("")) {
					style = this.processByRegex(this.getBase(),
							CrawlPatterns.BACKGROUND_PATTERN,
							style);
				}
				// The rewritten text is written back into the first child only when that child is
				// a Text or Remark node; otherwise the tag keeps its original content.
				Node child = tag.getFirstChild();
				if (child instanceof Text || child instanceof Remark) {
					child.setText(style);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 处理当前标签的图片连接
	 * @param tag
	 */
	protected void processImage(Tag tag) {
		try {
			// Only ImageTag instances are handled. A tag whose src is missing is left unchanged.
			if (!(tag instanceof ImageTag)) {
				return;
			}
			String src = tag.getAttribute("src");
			if (src != null) {
				String resourceUrl = CommonUtil.fullUrl(this.getBase(), src);
				// 先判断该资源是否已经下载过
				Long resourceId = CrawlDBOperations.getOperations().checkExist(
						resourceUrl);
				// Reusing the stored id skips the download entirely.
				if (resourceId != null && !force) // 如果已经下载过
				{
					tag.setAttribute("src", CrawlConfig.getConfig()
							.getBaseUrl()
							+ "?rid=" + resourceId);
					return;
				}
				ResourceIndex index = CrawlDBOperations.getOperations()
						.saveResource(resourceUrl, record);
				if (index != null) {
					String savePath = index.getSavePath();
					savePath = CommonUtil.getFilePathWithExt(savePath,
							resourceUrl);
					String filePath = CrawlConfig.getConfig().getBasePath()
							+ savePath;
					ResourceGetter rg = new ResourceGetter(resourceUrl);
					rg.download(htmlUrl, resourceUrl, filePath);

					// The extension reported by the downloader takes precedence. Example: with
					// savePath "img/7" and ext "png", the file is renamed to filePath + ".png",
					// and that renamed file is the one hashed.
					String ext = rg.getExt();
					if (ext != null && !savePath.endsWith(ext)) {
						new File(filePath).renameTo(new File(filePath + "."
								+ ext));
						filePath = filePath + "." + ext;
					}

					// commitResource returns the index whose id goes into the link, so the
					// returned value replaces the earlier one.
					index = CrawlDBOperations.getOperations().commitResource(
							index,
							MD5.asHex(MD5.getHash(new File(filePath))),
							savePath, record);
					tag.setAttribute("src", CrawlConfig.getConfig().getBaseUrl()
							+ "?rid=" + index.getId());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 处理当前标签的flas连接
	 * @param tag
	 */
	protected void processFlash(Tag tag) {
		try {
			// Only embed tags are handled here, and the steps after this check follow the same
			// pattern as processImage.
			if (!tag.getTagName().equalsIgnoreCase("embed")) {
				return;
			}
			String src = tag.getAttribute("src");
			if (src != null) {
				String resourceUrl = CommonUtil.fullUrl(this.getBase(), src);
				// 先判断该资源是否已经下载过
				Long resourceId = CrawlDBOperations.getOperations().checkExist(
						resourceUrl);
				if (resourceId != null && !force) // 如果已经下载过
				{
					tag.setAttribute("src", CrawlConfig.getConfig()
							.getBaseUrl()
							+ "?rid=" + resourceId);
					return;
				}
				ResourceIndex index = CrawlDBOperations.getOperations()
						.saveResource(resourceUrl, record);
				if (index != null) {
					String savePath = index.getSavePath();
					savePath = CommonUtil.getFilePathWithExt(savePath,
							resourceUrl);
					String filePath = CrawlConfig.getConfig().getBasePath()
							+ savePath;
					ResourceGetter rg = new ResourceGetter(resourceUrl);
					rg.download(htmlUrl, resourceUrl, filePath);

					String ext = rg.getExt();
					if (ext != null && !savePath.endsWith(ext)) {
						new File(filePath).renameTo(new File(filePath + "."
								+ ext));
						filePath = filePath + "." + ext;
					}

					index = CrawlDBOperations.getOperations().commitResource(
							index,
							MD5.asHex(MD5.getHash(new File(filePath))),
							savePath, record);
					tag.setAttribute("src", CrawlConfig.getConfig().getBaseUrl()
							+ "?rid=" + index.getId());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 处理超链接，将超链接设置为绝对地址
	 * @param tag
	 */
	protected void processHyperlink(Tag tag) {
		// Links are only made absolute and set to open in a new window; the linked pages
		// themselves are not downloaded.
		if (tag.getTagName().equalsIgnoreCase("a")) {
			String href = tag.getAttribute("href");
			if (href == null || href.trim().equals("")) {
				return;
			}
			tag.setAttribute("href", CommonUtil.fullUrl(this.getBase(), href));
			tag.setAttribute("target","_blank");
		}
	}

	/**
	 * 处理背景图，包括内联样式和表格或表格行的背影图
	 * @param tag
	 */
	protected void processBackground(Tag tag) {
		try {
			// The background attribute (for example on tables or table rows) and the inline style
			// attribute are handled independently, so a tag can have both rewritten.
			String bg = tag.getAttribute("background");
			if (bg != null && !bg.trim().equals("")) {
				String resourceUrl = CommonUtil.fullUrl(this.getBase(), bg);
				// 先判断该资源是否已经下载过
				Long resourceId = CrawlDBOperations.getOperations().checkExist(
						resourceUrl);
				if (resourceId != null && !force) // 如果已经下载过
				{
					tag.setAttribute("background", CrawlConfig.getConfig()
							.getBaseUrl()
							+ "?rid=" + resourceId);
				} else {
					ResourceIndex index = CrawlDBOperations.getOperations()
							.saveResource(resourceUrl, record);
					if (index != null) {
						String savePath = index.getSavePath();
						savePath = CommonUtil.getFilePathWithExt(savePath,
								resourceUrl);
						String filePath = CrawlConfig.getConfig().getBasePath()
								+ savePath;
						ResourceGetter rg = new ResourceGetter(resourceUrl);
						rg.download(htmlUrl, resourceUrl, filePath);

						String ext = rg.getExt();
						if (ext != null && !savePath.endsWith(ext)) {
							new File(filePath).renameTo(new File(filePath + "."
									+ ext));
							filePath = filePath + "." + ext;
						}

						index = CrawlDBOperations.getOperations()
								.commitResource(
										index,
										MD5.asHex(MD5.getHash(new File(
												filePath))), savePath, record);
						tag.setAttribute("background", CrawlConfig.getConfig()
								.getBaseUrl()
								+ "?rid=" + index.getId());
					}
				}
			}
			// 对内部样式进行同样的处理
			String style = tag.getAttribute("style");
			if (style != null && !style.trim().equals("")) {
				style = this.processByRegex(this.getBase(),
						CrawlPatterns.BACKGROUND_PATTERN, style);
				tag.setAttribute("style", style);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Set from a base tag. It always ends with "/" when it is not blank.
	 */
	private String base;

	/**
	 * A base that is not a full URL is ignored, and the page URL is used instead.
	 */
	public String getBase() {
		if (base != null && CommonUtil.isFullUrl(base)) {
			return base;
		} else {
			return this.htmlUrl;
		}
	}

	// 访问每个HTML Remark标签
	public void visitRemarkNode(Remark remark) {
	}

	/**
	 * 访问每一个HTML标签
	 */
	@Override
	public void visitTag(Tag tag) {
		
		//处理页面的编码
		if(tag instanceof HeadTag){
			// Looks at the direct children of head only. If none declares Content-Type, a new meta
			// tag with the target encoding is added at the end of the head.
			boolean exist = false;
			NodeList nl = tag.getChildren();
			for(int i=0;nl != null && i<nl.size();i++){
				Node node = nl.elementAt(i);
				if(node instanceof MetaTag){
					MetaTag mtag = (MetaTag)node;
					// This match is exact and case-sensitive, unlike the trimmed, case-insensitive
					// check on meta tags further down.
					if("Content-Type".equals(mtag.getAttribute("http-equiv"))){
						exist = true;
						break;
					}
				}
			}
			if(!exist){
				MetaTag mt = new MetaTag();
				mt.setAttribute(new Attribute("http-equiv","Content-Type"));
				mt.setAttribute(new Attribute("content","text/html; charset="+this.encoding));				
				NodeList children = tag.getChildren();
				// A head with no children gets an empty list first, so that the add call has a
				// list to add to.
				if(children == null){
					tag.setChildren(new NodeList());
				}
				tag.getChildren().add(mt);
			}
		}

		// 处理Base标签,直接去掉base标签，然后保存base的url,用来转相对地址
		if (tag instanceof BaseHrefTag) {
			BaseHrefTag bht = (BaseHrefTag) tag;
			base = bht.getBaseUrl();
			if (base != null && !base.trim().equals("") && !base.endsWith("/")) {
				base = base + "/";
			}
			// The base tag is removed from the output, because every URL is rewritten to an
			// absolute or rid form and no longer needs it.
			tag.getParent().getChildren().remove(tag);
		} else if (tag instanceof MetaTag) {

			// Any existing Content-Type meta is rewritten to declare this.encoding, which matches
			// the encoding the page is saved in.
			String attr = tag.getAttribute("http-equiv");
			if (attr != null && attr.trim().equalsIgnoreCase("Content-Type")) {
				tag.setAttribute("content", "text/html; charset="+this.encoding);
			}
		}
		// Every tag goes through all six handlers in this order. Each handler returns early for
		// tag types it does not handle.
		this.processScript(tag); // 注销页面的Js
		this.processCss(tag); // 处理CSS
		this.processImage(tag); // 处理图片的连接
		this.processFlash(tag); // 处理flas的链接
		this.processBackground(tag); // 处理背景图
		this.processHyperlink(tag); // 处理超链接
	}

	/**
	 * 根据正则表达式，将对应的连接地址做文件的替换或url连接转化
	 */
	public String processByRegex(String base, Pattern p, String html) {

		try {
			// The pattern is expected to have three groups: group 2 is the URL, and groups 1 and 3
			// are the surrounding text that is copied back around the replacement.
			Matcher m = p.matcher(html);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				String resourceUrl = m.group(2);
				// An empty or blank URL is rebuilt from its own groups and is neither resolved nor
				// downloaded.
				if (resourceUrl == null || resourceUrl.trim().equals("")) {
					m.appendReplacement(sb, "$1" + "$2" + "$3");
					continue;
				}
				resourceUrl = CommonUtil.fullUrl(base, resourceUrl);
				// 先判断该资源是否已经下载过
				Long resourceId = CrawlDBOperations.getOperations().checkExist(
						resourceUrl);
				// The configured base URL and id are placed in the replacement string, where
				// appendReplacement treats $ and backslash as special characters.
				if (resourceId != null && !force) {
					m.appendReplacement(
							sb,
							"$1" + CrawlConfig.getConfig().getBaseUrl() + "?rid=" + resourceId+ "$3");
					continue;
				}
				ResourceIndex index = CrawlDBOperations.getOperations()
						.saveResource(resourceUrl,record);
				// When saveResource returns null, no replacement is appended. The next append or
				// appendTail then copies the original match unchanged.
				if (index != null) {
					String savePath = index.getSavePath();
					savePath = CommonUtil.getFilePathWithExt(savePath,
							resourceUrl);
					String filePath = CrawlConfig.getConfig().getBasePath() + savePath;
					ResourceGetter rg = new ResourceGetter(resourceUrl);
					rg.download(this.htmlUrl, resourceUrl, filePath);
					String ext = rg.getExt();
					// A downloaded stylesheet is rewritten recursively with its own URL as the
					// base and is never renamed. Other types get their extension added as in
					// processImage.
					if (ext != null && rg.getExt().equals("css")) {
						this.analysisCss(rg, resourceUrl, filePath);
					} else if (ext != null && !filePath.endsWith(ext)) {
						new File(filePath).renameTo(new File(filePath + "."
								+ ext));
						filePath = filePath + "." + ext;
					}
					

					index = CrawlDBOperations.getOperations()
							.commitResource(
									index,
									MD5.asHex(MD5.getHash(new File(filePath))),
									savePath,
									record);
					String fileName = CrawlConfig.getConfig().getBaseUrl()
							+ "?rid="
							+ index.getId();
					m.appendReplacement(sb, "$1" + fileName + "$3");
				}

			}
			// If any step throws, the partly built buffer is dropped and the original text is
			// returned.
			m.appendTail(sb);
			return sb.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return html;
	}

	public String getSourceEncoding() {
		return sourceEncoding;
	}

	public void setSourceEncoding(String sourceEncoding) {
		this.sourceEncoding = sourceEncoding;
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
