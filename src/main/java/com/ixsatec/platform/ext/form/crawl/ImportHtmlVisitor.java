/*
 * Rewrites a parsed HTML form so that resources under /magicflu/static are imported into the crawl
 * store and re-pointed at the configured base URL. Each such resource is named by a rid query
 * value that is an entry name in the form's zip archive. visitTag hands every tag to six handlers
 * in turn: stylesheet links and style blocks, images, image inputs, embed tags, object params, and
 * background attributes or inline styles. Each handler reads the source URL and file name from the
 * entry comment, then either reuses an existing resource id (unless force is set) or saves an
 * index, copies the entry to disk, commits it with the file's MD5 and writes the new id URL back.
 * The zip file and record must be set before a document is visited, because every import path
 * reads them.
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.htmlparser.Node;
import org.htmlparser.Remark;
import org.htmlparser.Tag;
import org.htmlparser.Text;
import org.htmlparser.tags.BodyTag;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.InputTag;
import org.htmlparser.tags.ObjectTag;
import org.htmlparser.tags.ScriptTag;
import org.htmlparser.tags.StyleTag;
import org.htmlparser.visitors.NodeVisitor;

public class ImportHtmlVisitor extends NodeVisitor {

	/**
	 * Archive holding the form's resources; entry names are the rid values, and each entry's
	 * comment carries the metadata tokens read as meta[1] and meta[3].
	 */
	private ZipFile zipFile = null;

	// 内容所属的站点
	private Record record;

	// 是否将深度页面的js移除
	private boolean processJS = false;
	/**
	 * Base for resolving hyperlinks when base is null or not a full URL.
	 */
	private String htmlUrl;
	private String htmlPath;
	private String encoding;
	private String sourceEncoding;
	/**
	 * When true, resources that checkExist already knows are saved, copied and committed again
	 * instead of reusing the existing id.
	 */
	private boolean force;

	/**
	 * Preferred base for processHyperlink, used only if CommonUtil.isFullUrl accepts it.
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
	 * not used
	 * 
	 * @param tag
	 */
	protected void processScript(Tag tag) {
		// Acts only when processJS is on: script tags are detached from their parent's child list,
		// and the body loses its onload and onunload handlers.
		if (processJS) {
			if (tag instanceof ScriptTag) {
				tag.getParent().getChildren().remove(tag);
			} else if (tag instanceof BodyTag) {
				// 移除document.body事件
				tag.removeAttribute("onload");
				tag.removeAttribute("onunload");
			}
		}
	}

	/**
	 * Rewrites url references in a stylesheet file in place: each line goes through
	 * processByRegex, which imports matching resources and substitutes their new URLs, and the
	 * result replaces the file's content.
	 */
	protected void analysisCss(String savePath) {

		InputStreamReader isr = null;
		BufferedReader br = null;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		StringWriter sw = null;

		try {
			// The whole file is buffered before the output stream is opened, because opening a
			// FileOutputStream truncates the same file being read; a failure while reading
			// therefore leaves the file unchanged.
			sw = new StringWriter();
			isr = new InputStreamReader(new FileInputStream(savePath), "UTF-8");
			br = new BufferedReader(isr);
			String html = null;

			while ((html = br.readLine()) != null) {
				html = processByRegex(CrawlPatterns.BACKGROUND_PATTERN, html);
				// Lines are rejoined with CRLF, so the rewritten file always ends with a line
				// break and LF-only endings become CRLF.
				sw.write(html + "\r\n");
			}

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
	 * 从表单zip中下载css内容文件保存为本地文件
	 * 
	 * @param tag
	 */
	protected void processCss(Tag tag) {
		String resourceUrl;
		try {
			// Tags other than link only matter here if they are style blocks; their CSS text is
			// rewritten by processByRegex and then written back into the first child node.
			if (!tag.getTagName().equalsIgnoreCase("link")) {
				if (tag instanceof StyleTag) {
					String style = ((StyleTag) tag).getStyleCode();
					if (style != null && !style.trim().equals("")) {
						style = processByRegex(CrawlPatterns.BACKGROUND_PATTERN,
								style);
					}

					Node child = tag.getFirstChild();
					// The new text is written only when the first child is a Text or Remark node,
					// which covers CSS wrapped in an HTML comment.
					if ((child instanceof Text || child instanceof Remark)
							&& style != null) {
						child.setText(style);
					}
				}

				return;
			}

			resourceUrl = tag.getAttribute("href");
			// Only hrefs under /magicflu/static refer to archive resources; other links, and links
			// without an href, are left as they are.
			if (resourceUrl == null || !resourceUrl.startsWith("/magicflu/static")) {
				return;
			}
			// The rid is everything after the first "rid=". For example,
			// "/magicflu/static/r?rid=42" gives "42", which is then used as the zip entry name.
			String rid = resourceUrl.substring(resourceUrl.indexOf("rid=") + 4);

			ZipEntry ze = zipFile.getEntry(rid);

			// A rid with no matching entry leaves the tag unchanged.
			if (ze != null) {

				// The comment is split on single whitespace characters: the second token is the
				// source URL and the fourth is the file name. With fewer than four tokens an
				// exception is caught below and the href stays as it was.
				String[] meta = ze.getComment().split("\\s");
				resourceUrl = meta[1];

				// checkExist looks up the source URL; a known id is reused unless force is set, so
				// the file is not copied again.
				Long resourceId = CrawlDBOperations.getOperations()
						.checkExist(resourceUrl);
				if (resourceId != null && !force) {
					tag.setAttribute(
							"href",
							CrawlConfig.getConfig().getBaseUrl() + "?rid="
									+ resourceId);
					return;
				}

				// saveResource reserves an index with a save path; a null index means nothing is
				// written and the href is not changed.
				ResourceIndex index = CrawlDBOperations.getOperations()
						.saveResource(resourceUrl, record);

				if (index != null) {

					String savePath = index.getSavePath();
					savePath = CommonUtil.getFilePathWithExt(savePath,
							resourceUrl);
					String filePath = CrawlConfig.getConfig().getBasePath()
							+ savePath;

					// 文件有可能没有后缀，优先使用配置中的后缀信息
					String fileName = meta[3];
					// Example: save path "res/12" with file name "main.css" becomes "res/12.css"
					// both on disk and in the committed path; a path already ending in ".css" is
					// kept as is.
					if (fileName.indexOf(".") > -1) {
						String ext = fileName
								.substring(fileName.lastIndexOf("."));
						if (savePath.endsWith(ext)) {
							// nothing to do
						} else {
							filePath = filePath + ext;
							savePath = savePath + ext;
						}
					}

					// The copy must finish before analysisCss rewrites the file, and the MD5 is
					// taken afterwards, so the committed hash is of the rewritten stylesheet.
					writeFile(zipFile.getInputStream(ze), filePath);

					// 从文件中分析css内容
					analysisCss(filePath);

					// commitResource records the hash and the final save path and returns the
					// index whose id goes into the new href.
					index = CrawlDBOperations.getOperations().commitResource(
							index,
							MD5.asHex(MD5.getHash(new File(filePath))),
							savePath, record);

					tag.setAttribute(
							"href",
							CrawlConfig.getConfig().getBaseUrl() + "?rid="
									+ index.getId());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 导入表单中的图片
	 * 
	 * @param tag
	 */
	protected void processImage(Tag tag) {
		String resourceUrl;
		try {

			// Follows the same import sequence as processCss, applied to the img src, without the
			// CSS rewrite step.
			if (!(tag instanceof ImageTag)) {
				return;
			}

			resourceUrl = tag.getAttribute("src");
			if (resourceUrl == null || !resourceUrl.startsWith("/magicflu/static")) {
				return;
			}

			String rid = resourceUrl.substring(resourceUrl.indexOf("rid=") + 4);

			ZipEntry ze = zipFile.getEntry(rid);

			if (ze != null) {

				String[] meta = ze.getComment().split("\\s");
				resourceUrl = meta[1];

				Long resourceId = CrawlDBOperations.getOperations()
						.checkExist(resourceUrl);
				if (resourceId != null && !force) {
					tag.setAttribute(
							"src",
							CrawlConfig.getConfig().getBaseUrl() + "?rid="
									+ resourceId);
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

					// 文件有可能没有后缀，优先使用配置中的后缀信息
					String fileName = meta[3];
					if (fileName.indexOf(".") > -1) {
						String ext = fileName
								.substring(fileName.lastIndexOf("."));
						if (savePath.endsWith(ext)) {
							// nothing to do
						} else {
							filePath = filePath + ext;
							savePath = savePath + ext;
						}
					}

					writeFile(zipFile.getInputStream(ze), filePath);

					index = CrawlDBOperations.getOperations().commitResource(
							index,
							MD5.asHex(MD5.getHash(new File(filePath))),
							savePath, record);

					tag.setAttribute(
							"src",
							CrawlConfig.getConfig().getBaseUrl() + "?rid="
									+ index.getId());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 导入表单中type为image的input图片
	 * 
	 * @param tag
	 */
	protected void processImageInput(Tag tag) {
		String resourceUrl;
		try {

			// Only input elements whose type is image, in any letter case, carry an importable
			// src.
			if (!(tag instanceof InputTag)
					|| !"image".equalsIgnoreCase(tag.getAttribute("type"))) {
				return;
			}

			resourceUrl = tag.getAttribute("src");
			if (resourceUrl == null || !resourceUrl.startsWith("/magicflu/static")) {
				return;
			}

			String rid = resourceUrl.substring(resourceUrl.indexOf("rid=") + 4);

			ZipEntry ze = zipFile.getEntry(rid);

			if (ze != null) {

				String[] meta = ze.getComment().split("\\s");
				resourceUrl = meta[1];

				Long resourceId = CrawlDBOperations.getOperations()
						.checkExist(resourceUrl);
				if (resourceId != null && !force) {
					tag.setAttribute(
							"src",
							CrawlConfig.getConfig().getBaseUrl() + "?rid="
									+ resourceId);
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

					// 文件有可能没有后缀，优先使用配置中的后缀信息
					String fileName = meta[3];
					if (fileName.indexOf(".") > -1) {
						String ext = fileName
								.substring(fileName.lastIndexOf("."));
						if (savePath.endsWith(ext)) {
							// nothing to do
						} else {
							filePath = filePath + ext;
							savePath = savePath + ext;
						}
					}

					writeFile(zipFile.getInputStream(ze), filePath);

					index = CrawlDBOperations.getOperations().commitResource(
							index,
							MD5.asHex(MD5.getHash(new File(filePath))),
							savePath, record);

					tag.setAttribute(
							"src",
							CrawlConfig.getConfig().getBaseUrl() + "?rid="
									+ index.getId());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void processFlash(Tag tag) {
		String resourceUrl;
		try {
			// Matches by tag name, so any tag named embed is handled; its src goes through the
			// same import sequence.
			if (!tag.getTagName().equalsIgnoreCase("embed")) {
				return;
			}

			resourceUrl = tag.getAttribute("src");
			if (resourceUrl == null || !resourceUrl.startsWith("/magicflu/static")) {
				return;
			}

			String rid = resourceUrl.substring(resourceUrl.indexOf("rid=") + 4);

			ZipEntry ze = zipFile.getEntry(rid);

			if (ze != null) {

				String[] meta = ze.getComment().split("\\s");
				resourceUrl = meta[1];

				Long resourceId = CrawlDBOperations.getOperations()
						.checkExist(resourceUrl);
				if (resourceId != null && !force) {
					tag.setAttribute(
							"src",
							CrawlConfig.getConfig().getBaseUrl() + "?rid="
									+ resourceId);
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

					// 文件有可能没有后缀，优先使用配置中的后缀信息
					String fileName = meta[3];
					if (fileName.indexOf(".") > -1) {
						String ext = fileName
								.substring(fileName.lastIndexOf("."));
						if (savePath.endsWith(ext)) {
							// nothing to do
						} else {
							filePath = filePath + ext;
							savePath = savePath + ext;
						}
					}

					writeFile(zipFile.getInputStream(ze), filePath);

					index = CrawlDBOperations.getOperations().commitResource(
							index,
							MD5.asHex(MD5.getHash(new File(filePath))),
							savePath, record);

					tag.setAttribute(
							"src",
							CrawlConfig.getConfig().getBaseUrl() + "?rid="
									+ index.getId());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void processObject(Tag tag) {
		String resourceUrl;
		try {
			if (!(tag instanceof ObjectTag)) {
				return;
			}

			// The URL is taken from the first non-null of the SRC, src, MOVIE and movie params,
			// checked in that order.
			Hashtable params = ((ObjectTag) tag).getObjectParams();

			String paramName = "SRC";
			resourceUrl = (String) params.get(paramName);

			if(resourceUrl == null){
				paramName = "src";
				resourceUrl = (String) params.get(paramName);
			}

			if(resourceUrl == null){
				paramName = "MOVIE";
				resourceUrl = (String) params.get(paramName);
			}

			if(resourceUrl == null){
				paramName = "movie";
				resourceUrl = (String) params.get(paramName);
			}

			if(resourceUrl == null) {
				return;
			}

			if (!resourceUrl.startsWith("/magicflu/static")) {
				return;
			}

			String rid = resourceUrl.substring(resourceUrl.indexOf("rid=") + 4);

			ZipEntry ze = zipFile.getEntry(rid);

			if (ze != null) {

				String[] meta = ze.getComment().split("\\s");
				resourceUrl = meta[1];

				Long resourceId = CrawlDBOperations.getOperations()
						.checkExist(resourceUrl);
				// Both SRC and MOVIE are set to the new URL whichever key the value came from, and
				// the table is passed back through setObjectParams; lowercase keys keep their old
				// values.
				if (resourceId != null && !force) {
					params.put("SRC", CrawlConfig.getConfig().getBaseUrl() + "?rid="
							+ resourceId);

					params.put("MOVIE", CrawlConfig.getConfig().getBaseUrl() + "?rid="
							+ resourceId);

					((ObjectTag) tag).setObjectParams(params);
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

					// 文件有可能没有后缀，优先使用配置中的后缀信息
					String fileName = meta[3];
					if (fileName.indexOf(".") > -1) {
						String ext = fileName
								.substring(fileName.lastIndexOf("."));
						if (savePath.endsWith(ext)) {
							// nothing to do
						} else {
							filePath = filePath + ext;
							savePath = savePath + ext;
						}
					}

					writeFile(zipFile.getInputStream(ze), filePath);

					index = CrawlDBOperations.getOperations().commitResource(
							index,
							MD5.asHex(MD5.getHash(new File(filePath))),
							savePath, record);

					params.put("MOVIE",
							CrawlConfig.getConfig().getBaseUrl() + "?rid="
									+ index.getId());

					params.put("SRC",
							CrawlConfig.getConfig().getBaseUrl() + "?rid="
									+ index.getId());

					((ObjectTag) tag).setObjectParams(params);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 处理超链接，不能直接在当前窗口跳转
	 * 
	 * @param tag
	 */
	protected void processHyperlink(Tag tag) {
		// Resolves the href against getBase() and makes it open in a new window; null, empty or
		// blank hrefs are skipped.
		if (tag.getTagName().equalsIgnoreCase("a")) {
			String href = tag.getAttribute("href");

			if (href == null || href.trim().equals("")) {
				return;
			}

			tag.setAttribute("href", CommonUtil.fullUrl(getBase(), href));

			tag.setAttribute("target", "_blank");
		}
	}

	/**
	 * Imports the resource named by a background attribute, then rewrites url references inside
	 * the inline style attribute.
	 */
	protected void processBackground(Tag tag) {
		try {
            String resourceUrl;
			resourceUrl = tag.getAttribute("background");
			if (resourceUrl != null
					&& resourceUrl.startsWith("/magicflu/static")) {
				String rid = resourceUrl.substring(resourceUrl.indexOf("rid=") + 4);

				ZipEntry ze = zipFile.getEntry(rid);

				// Returning here also skips the style rewrite below for this tag.
				if (ze == null) {
					return;
				}

				String[] meta = ze.getComment().split("\\s");
				resourceUrl = meta[1];

				Long resourceId = CrawlDBOperations.getOperations()
						.checkExist(resourceUrl);
				// Uses if/else rather than return, so the style attribute below is still processed
				// after a reused id.
				if (resourceId != null && !force) {
					tag.setAttribute(
							"background",
							CrawlConfig.getConfig().getBaseUrl() + "?rid="
									+ resourceId);
				} else {

					ResourceIndex index = CrawlDBOperations.getOperations()
							.saveResource(resourceUrl, record);

					if (index != null) {
						String savePath = index.getSavePath();
						savePath = CommonUtil.getFilePathWithExt(savePath,
								resourceUrl);
						String filePath = CrawlConfig.getConfig().getBasePath()
								+ savePath;

						// 文件有可能没有后缀，优先使用配置中的后缀信息
						String fileName = meta[3];
						if (fileName.indexOf(".") > -1) {
							String ext = fileName.substring(fileName
									.lastIndexOf("."));
							if (savePath.endsWith(ext)) {
								// nothing to do
							} else {
								filePath = filePath + ext;
								savePath = savePath + ext;
							}
						}

						writeFile(zipFile.getInputStream(ze), filePath);

						index = CrawlDBOperations.getOperations()
								.commitResource(
										index,
										MD5.asHex(MD5.getHash(new File(
												filePath))), savePath, record);

						tag.setAttribute(
								"background",
								CrawlConfig.getConfig().getBaseUrl() + "?rid="
										+ index.getId());
					}
				}
			}

			// Reached for every tag without an exception, whether or not it had a background
			// attribute, which makes this the one handler that can change any tag.
			String style = tag.getAttribute("style");
			if (style != null && !style.trim().equals("")) {
				style = processByRegex(CrawlPatterns.BACKGROUND_PATTERN, style);
				tag.setAttribute("style", style);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Copies the stream to path in 8 KB chunks until read returns -1. Only the output stream is
	 * closed here; the input stream is left to the caller. Errors are printed, and whatever was
	 * written stays on disk, where callers then hash it.
	 */
	protected void writeFile(InputStream is, String path) {
        FileOutputStream fos = null;
		try {
			 fos = new FileOutputStream(path);
			
			byte[] data = new byte[8192];
			int len = -1;
			while((len = is.read(data,0,8192)) > -1){
				fos.write(data, 0, len);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			CloseHelper.closeOutputStream(fos);
		}

	}

	/**
	 * Example: if base is null, links resolve against htmlUrl; a non-null base is used only when
	 * CommonUtil.isFullUrl accepts it.
	 */
	public String getBase() {
		if (base != null && CommonUtil.isFullUrl(base)) {
			return base;
		} else {
			return htmlUrl;
		}
	}

	/**
	 * Comment nodes get no processing of their own; CSS written inside a comment is reached
	 * through processCss on the enclosing style tag.
	 */
	@Override
	public void visitRemarkNode(Remark remark) {
	}

	/**
	 * Each handler checks the tag itself and returns early when it does not apply, so all six can
	 * safely be called on every tag.
	 */
	@Override
	public void visitTag(Tag tag) {
		this.processCss(tag);

		this.processImage(tag);

		this.processImageInput(tag);

		this.processFlash(tag);

		this.processObject(tag);

		this.processBackground(tag);
	}

	/**
	 * Scans text with a pattern whose group 2 is a resource URL and groups 1 and 3 its
	 * surroundings, replacing each archive URL with the new id URL while keeping groups 1 and 3.
	 * Matches outside /magicflu/static, or with no zip entry, are rebuilt from groups 1 to 3
	 * unchanged.
	 */
	public String processByRegex(Pattern p, String html) {

		try {
			Matcher m = p.matcher(html);

			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				String resourceUrl = m.group(2);
				if (resourceUrl != null
						&& resourceUrl.startsWith("/magicflu/static")) {
					String rid = resourceUrl.substring(resourceUrl
							.indexOf("rid=") + 4);

					ZipEntry ze = zipFile.getEntry(rid);

					if (ze == null) {
						// appendReplacement still advances the append position before continue
						// moves on to the next match.
						m.appendReplacement(sb, "$1$2$3");
						continue;
					}

					String[] meta = ze.getComment().split("\\s");
					resourceUrl = meta[1];

					Long resourceId = CrawlDBOperations.getOperations()
							.checkExist(resourceUrl);
					if (resourceId != null && !force) {
						// appendReplacement parses this string, so $1 and $3 are group references
						// while the base URL and id are inserted literally.
						m.appendReplacement(sb, "$1"
								+ CrawlConfig.getConfig().getBaseUrl()
								+ "?rid=" + resourceId + "$3");
					} else {

						ResourceIndex index = CrawlDBOperations
								.getOperations().saveResource(resourceUrl,
										record);

						// When saveResource returns null no replacement is appended, so the
						// matched text is copied unchanged by the next appendReplacement or
						// appendTail.
						if (index != null) {
							String savePath = index.getSavePath();
							savePath = CommonUtil.getFilePathWithExt(savePath,
									resourceUrl);
							String filePath = CrawlConfig.getConfig()
									.getBasePath()
									+ savePath;

							// 文件有可能没有后缀，优先使用配置中的后缀信息
							String fileName = meta[3];
							if (fileName.indexOf(".") > -1) {
								String ext = fileName.substring(fileName
										.lastIndexOf("."));
								if (savePath.endsWith(ext)) {
									// nothing to do
								} else {
									filePath = filePath + ext;
									savePath = savePath + ext;
								}
							}

							writeFile(zipFile.getInputStream(ze), filePath);

							index = CrawlDBOperations.getOperations()
									.commitResource(
											index,
											MD5.asHex(MD5.getHash(new File(
													filePath))), savePath,
											record);

							m.appendReplacement(sb, "$1"
									+ CrawlConfig.getConfig().getBaseUrl()
									+ "?rid=" + index.getId() + "$3");
						}
					}
				} else {
					m.appendReplacement(sb, "$1$2$3");
				}
			}

			// appendTail adds the text after the last match; with no matches the output equals the
			// input.
			m.appendTail(sb);

			return sb.toString();
		} catch (Exception ex) {
			// On any exception the original text is returned and the partial output is discarded,
			// though resources already imported stay saved.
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

	public ZipFile getZipFile() {
		return zipFile;
	}

	/**
	 * Must be set before visiting, since every resource handler and processByRegex read entries
	 * from it.
	 */
	public void setZipFile(ZipFile zipFile) {
		this.zipFile = zipFile;
	}

}
