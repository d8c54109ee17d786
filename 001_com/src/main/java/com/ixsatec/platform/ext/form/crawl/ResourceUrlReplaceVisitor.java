/*
 * Rewrites a parsed HTML page so that its stylesheets, images, embeds and background images point
 * at stored copies, addressed as the configured base URL plus "?rid=" and a resource id. visitTag
 * first fixes the head's charset meta and records any base tag, then passes every tag through each
 * process* handler. Each handler resolves the URL against getBase(), asks the crawl DB for an
 * existing id, and reuses it unless force is set. Otherwise it saves an index, downloads the file,
 * hashes it with MD5, commits it and rewrites the attribute. A base tag sets state that only
 * affects tags visited after it.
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

public class ResourceUrlReplaceVisitor extends NodeVisitor {
	private Record record;

	/**
	 * When true, script tags lose their src and their body, and body tags lose onload/onunload;
	 * otherwise scripts are left as they are.
	 */
	private boolean processJS = false;
	private String htmlUrl;
	private String htmlPath;
	private String encoding;

	/**
	 * Fallback charset for reading downloaded stylesheets when the getter reports none or reports
	 * "gzip".
	 */
	private String sourceEncoding;
	/**
	 * When true, a resource already in the DB is downloaded and committed again instead of reusing
	 * its id.
	 */
	private boolean force;

	/**
	 * Set from a base tag during visiting, with a trailing slash added; getBase uses it only if it
	 * is a full URL.
	 */
	private String base;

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
	 * Removing src and emptying the children leaves neither external nor inline script code in the
	 * output.
	 */
	protected void processScript(Tag tag) {
		if (processJS) {
			if (tag instanceof ScriptTag) {
				tag.removeAttribute("src");
				tag.setChildren(new NodeList());
			} else if (tag instanceof BodyTag) {
				tag.removeAttribute("onload");
				tag.removeAttribute("onunload");
			}
		}
	}

	/**
	 * Reads the downloaded stylesheet line by line, rewrites each background URL through
	 * processByRegex, then overwrites the same file. Relative URLs are resolved against the
	 * stylesheet's own URL, not the page. Lines are rejoined with CRLF whatever the original
	 * endings were. The output stream is opened only after the whole file has been read, because
	 * opening it first would truncate the file being read; a read failure therefore leaves the
	 * file as downloaded.
	 */
	protected void analysisCss(ResourceGetter rg, String resourceUrl,
			String savePath) {
		InputStreamReader isr = null;
		BufferedReader br = null;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		StringWriter sw = null;

		try {
			String enc = rg.getEncoding();
			// The value "gzip" is not a charset, so it is treated like a missing one.
			if (enc == null || enc.equals("gzip")) {
				enc = sourceEncoding;
			}

			sw = new StringWriter();
			isr = new InputStreamReader(new FileInputStream(savePath), enc);

			br = new BufferedReader(isr);

			String html = null;

			while ((html = br.readLine()) != null) {
				html = processByRegex(resourceUrl, CrawlPatterns.BACKGROUND_PATTERN,
						html);

				sw.write(html + "\r\n");

			}

			// the rewritten stylesheet is stored as UTF-8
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
	 * Handles two cases: link tags whose rel contains "stylesheet", and style tags. A link's
	 * stylesheet is saved as basePath + savePath + ".css", rewritten, then committed; its href
	 * then points at the rid URL. A style tag's inline code is rewritten against the page base
	 * instead.
	 */
	protected void processCss(Tag tag) {
		try {
			if (tag.getTagName().equalsIgnoreCase("link")) {
				String rel = tag.getAttribute("rel");
				// rel is matched case-insensitively as a substring, so "alternate stylesheet" also
				// qualifies.
				if (rel == null || rel.toLowerCase().indexOf("stylesheet") < 0)
					return;
				String href = tag.getAttribute("href");
				if (href == null || href.trim().equals(""))
					return;

				String resourceUrl = CommonUtil.fullUrl(getBase(), href);

				Long resourceId = CrawlDBOperations.getOperations().checkExist(
						resourceUrl);
				if (resourceId != null && !force) {
					tag
							.setAttribute("href", CrawlConfig.getConfig()
									.getBaseUrl()
									+ "?rid=" + resourceId);
					return;
				}

				ResourceIndex index = CrawlDBOperations.getOperations()
						.saveResource(resourceUrl, record);

				// If saveResource returns null, the href keeps its resolved-before value
				// untouched, i.e. the original attribute.
				if (index != null) {
					String savePath = index.getSavePath();
					savePath = CommonUtil.getFilePathWithExt(savePath,
							resourceUrl);

					String filePath = CrawlConfig.getConfig().getBasePath()
							+ savePath;
					filePath += ".css";

					ResourceGetter rg = new ResourceGetter(resourceUrl);
					rg.download(htmlUrl, resourceUrl, filePath);

					analysisCss(rg, resourceUrl, filePath);


					// The MD5 is taken after analysisCss, so it covers the rewritten content, not
					// the downloaded bytes.
					index = CrawlDBOperations.getOperations().commitResource(
							index,
							MD5.asHex(MD5.getHash(new File(filePath))),
							savePath, record);

					tag
							.setAttribute("href", CrawlConfig.getConfig()
									.getBaseUrl()
									+ "?rid=" + index.getId());

					return;
				}
			} else if (tag instanceof StyleTag) {
				String style = ((StyleTag) tag).getStyleCode();
				// Blank style code skips the rewrite but is still written back below.
				if (style == null || style.trim().equals(""))
					;
				else {
					style = processByRegex(getBase(), CrawlPatterns.BACKGROUND_PATTERN,
							style);
				}

				Node child = tag.getFirstChild();
				// The code is written back only when the first child is text or a comment (style
				// blocks wrapped in <!-- -->); any other child leaves the tag unchanged.
				if (child instanceof Text || child instanceof Remark) {
					child.setText(style);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Stores the image named by an img tag's src. If the downloader reports an extension that
	 * savePath does not end with, the file is renamed to add it. For example, savePath "a/1" with
	 * ext "png" gives basePath + "a/1.png" on disk, and the hash is taken from that renamed file.
	 */
	protected void processImage(Tag tag) {
		try {
			if (!(tag instanceof ImageTag)) {
				return;
			}

			String src = tag.getAttribute("src");

			if (src == null) {
				return;
			}

			String resourceUrl = CommonUtil.fullUrl(getBase(), src);

			Long resourceId = CrawlDBOperations.getOperations().checkExist(
					resourceUrl);

			if (resourceId != null && !force) {
				tag.setAttribute("src", CrawlConfig.getConfig().getBaseUrl()
						+ "?rid=" + resourceId);
				return;
			}

			ResourceIndex index = CrawlDBOperations.getOperations()
					.saveResource(resourceUrl, record);

			if (index != null) {
				String savePath = index.getSavePath();
				savePath = CommonUtil.getFilePathWithExt(savePath, resourceUrl);
				String filePath = CrawlConfig.getConfig().getBasePath()
						+ savePath;

				ResourceGetter rg = new ResourceGetter(resourceUrl);
				rg.download(htmlUrl, resourceUrl, filePath);

				String ext = rg.getExt();
				if (ext != null) {
					if (!savePath.endsWith(ext)) {
						new File(filePath).renameTo(new File(filePath + "."
								+ ext));
						filePath += ("." + ext);
					}
				}

				index = CrawlDBOperations.getOperations().commitResource(
						index,
						MD5.asHex(MD5.getHash(new File(filePath))),
						savePath, record);

				tag.setAttribute("src", CrawlConfig.getConfig().getBaseUrl()
						+ "?rid=" + index.getId());

			}

			return;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same flow as processImage, but for the src of embed tags, matched by tag name.
	 */
	protected void processFlash(Tag tag) {
		try {
			if (!tag.getTagName().equalsIgnoreCase("embed")) {
				return;
			}

			String src = tag.getAttribute("src");

			if (src == null) {
				return;
			}

			String resourceUrl = CommonUtil.fullUrl(getBase(), src);

			Long resourceId = CrawlDBOperations.getOperations().checkExist(
					resourceUrl);

			if (resourceId != null && !force) {
				tag.setAttribute("src", CrawlConfig.getConfig().getBaseUrl()
						+ "?rid=" + resourceId);
				return;
			}

			ResourceIndex index = CrawlDBOperations.getOperations()
					.saveResource(resourceUrl, record);

			if (index != null) {
				String savePath = index.getSavePath();
				savePath = CommonUtil.getFilePathWithExt(savePath, resourceUrl);
				String filePath = CrawlConfig.getConfig().getBasePath()
						+ savePath;

				ResourceGetter rg = new ResourceGetter(resourceUrl);
				rg.download(htmlUrl, resourceUrl, filePath);

				String ext = rg.getExt();
				if (ext != null) {
					if (!savePath.endsWith(ext)) {
						new File(filePath).renameTo(new File(filePath + "."
								+ ext));
						filePath += ("." + ext);
					}
				}

				index = CrawlDBOperations.getOperations().commitResource(
						index,
						MD5.asHex(MD5.getHash(new File(filePath))),
						savePath, record);

				tag.setAttribute("src", CrawlConfig.getConfig().getBaseUrl()
						+ "?rid=" + index.getId());

			}

			return;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Links are only made absolute and opened in a new window; linked pages are not downloaded.
	 */
	protected void processHyperlink(Tag tag) {
		if (tag.getTagName().equalsIgnoreCase("a")) {
			String href = tag.getAttribute("href");

			if (href == null || href.trim().equals(""))
				return;

			tag.setAttribute("href", CommonUtil.fullUrl(getBase(), href));
			tag.setAttribute("target", "_blank");
		}
	}

	/**
	 * Runs for every tag: first the legacy background attribute, then url references inside an
	 * inline style attribute. Both steps share one try, so an exception in the first skips the
	 * style rewrite.
	 */
	protected void processBackground(Tag tag) {
		try {
			String bg = tag.getAttribute("background");
			if (bg != null && !bg.trim().equals("")) {

				String resourceUrl = CommonUtil.fullUrl(getBase(), bg);

				Long resourceId = CrawlDBOperations.getOperations().checkExist(
						resourceUrl);
				if (resourceId != null && !force) {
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
						if (ext != null) {
							if (!savePath.endsWith(ext)) {
								new File(filePath).renameTo(new File(filePath
										+ "." + ext));
								filePath += ("." + ext);
							}
						}

						index = CrawlDBOperations.getOperations()
								.commitResource(
										index,
										MD5
												.asHex(MD5.getHash(new File(
														filePath))), savePath,
										record);

						tag.setAttribute("background", CrawlConfig.getConfig()
								.getBaseUrl()
								+ "?rid=" + index.getId());

					}
				}
			}

			String style = tag.getAttribute("style");

			if (style != null && !style.trim().equals("")) {

				style = processByRegex(getBase(), CrawlPatterns.BACKGROUND_PATTERN,
						style);

				tag.setAttribute("style", style);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Tags visited before a base tag resolve against htmlUrl, because base is still unset at that
	 * point.
	 */
	public String getBase() {
		if (base != null && CommonUtil.isFullUrl(base))
			return base;

		return htmlUrl;
	}

	/**
	 * Comments are left as they are; style code inside a comment is handled through its style tag
	 * in processCss.
	 */
	@Override
	public void visitRemarkNode(Remark remark) {

	}

	@Override
	public void visitTag(Tag tag) {
		// Only direct children of the head are searched. A Content-Type meta carrying
		// this.encoding is appended when none is found, creating the child list if the head has
		// none.
		if (tag instanceof HeadTag) {
			boolean exist = false;
			NodeList nl = tag.getChildren();
			for (int i = 0; nl != null && i < nl.size(); i++) {
				Node node = nl.elementAt(i);
				if (node instanceof MetaTag) {
					MetaTag mtag = (MetaTag) node;
					if ("Content-Type".equals(mtag.getAttribute("http-equiv"))) {
						exist = true;
						break;
					}
				}
			}

			if (!exist) {
				MetaTag mt = new MetaTag();
				mt.setAttribute(new Attribute("http-equiv", "Content-Type"));
				mt.setAttribute(new Attribute("content", "text/html; charset="
						+ encoding));
				NodeList children = tag.getChildren();
				if (children == null)
					tag.setChildren(new NodeList());

				tag.getChildren().add(mt);
			}
		}

		if (tag instanceof BaseHrefTag) {
			base = ((BaseHrefTag) tag).getBaseUrl();

			if (base != null && !base.trim().equals("") && !base.endsWith("/")) {
				base += "/";
			}

			tag.getParent().getChildren().remove(tag);
		} else if (tag instanceof MetaTag) {
			MetaTag metaTag = (MetaTag) tag;
			String attr = metaTag.getAttribute("http-equiv");
			if (attr != null && attr.trim().equalsIgnoreCase("Content-Type")) {
				// Existing Content-Type metas anywhere in the page are rewritten to declare
				// this.encoding.
				tag.setAttribute("content", "text/html; charset=" + encoding);
			}
		}

		// Every tag goes through all six handlers; each one checks the tag type or attributes it
		// needs and does nothing otherwise.
		processScript(tag);
		processCss(tag);
		processImage(tag);
		processFlash(tag);
		processBackground(tag);
		processHyperlink(tag);
	}

	// group 2 of the pattern is the resource URL; groups 1 and 3 are kept around it
	public String processByRegex(String absoluteURL, Pattern p, String html) {
		// For each match with a non-blank group 2, the URL is resolved against absoluteURL and
		// replaced by a rid URL, with groups 1 and 3 kept around it. When saveResource returns
		// null no replacement is appended, so the original match text is carried out unchanged by
		// the next appendReplacement or appendTail.
		try {

			Matcher m = p.matcher(html);

			StringBuffer sb = new StringBuffer();

			while (m.find()) {
				String resourceUrl = m.group(2);

				if (resourceUrl != null && !resourceUrl.trim().equals("")) {

					resourceUrl = CommonUtil.fullUrl(absoluteURL, resourceUrl);

					Long resourceId = CrawlDBOperations.getOperations()
							.checkExist(resourceUrl);

					if (resourceId != null && !force) {
						m.appendReplacement(sb, "$1"
								+ CrawlConfig.getConfig().getBaseUrl() + "?rid="
								+ resourceId + "$3");
						continue;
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
						// A stylesheet found this way gets its own URLs rewritten through
						// analysisCss, which calls back into this method; stylesheets are not
						// renamed. Unlike the tag handlers, the suffix check here tests filePath.
						if (ext != null && rg.getExt().equals("css")) {
							analysisCss(rg, resourceUrl, filePath);
						} else if (ext != null) {

							if (!filePath.endsWith(ext)) {
								new File(filePath)
										.renameTo(new File(filePath + "." + ext));
								filePath += ("." + ext);
							}
						}

						index = CrawlDBOperations.getOperations()
								.commitResource(
										index,
										MD5
												.asHex(MD5.getHash(new File(
														filePath))), savePath,
										record);

						String fileName = CrawlConfig.getConfig().getBaseUrl()
								+ "?rid=" + index.getId();

						m.appendReplacement(sb, "$1" + fileName + "$3");
					}

				} else {
					// A null group contributes nothing to the replacement, so a match with blank
					// group 2 is re-emitted as its groups 1 and 3, plus group 2's whitespace if
					// any.
					m.appendReplacement(sb, "$1$2$3");
				}
			}

			m.appendTail(sb);

			return sb.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// On any exception the partial buffer is discarded and the input is returned unchanged.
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
