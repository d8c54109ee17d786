/*
 * Rewrites a parsed HTML page so that it can be served from a local store. For each tag it removes
 * attributes whose names start with "on" and forces the Content-Type charset to the configured
 * encoding. It also replaces stylesheet, image, embed, object and background references with
 * "?rid=" URLs. Every such resource goes through one cycle: resolve it against getBase, ask
 * CrawlDBOperations for an existing id and reuse it unless force is set; otherwise saveResource,
 * download with ResourceGetter, fix the file extension, hash the file with MD5 and commitResource.
 * Downloaded stylesheets are rewritten line by line through the same regex step, which can
 * download further resources.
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
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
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
import org.htmlparser.tags.InputTag;
import org.htmlparser.tags.MetaTag;
import org.htmlparser.tags.ObjectTag;
import org.htmlparser.tags.ScriptTag;
import org.htmlparser.tags.StyleTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.visitors.NodeVisitor;

/**
 * Callers set htmlUrl, record, the two encodings and the flags before the parser drives visitTag.
 * The base field is kept across tags and never reset, so reusing an instance for another page
 * carries the previous page's base over.
 */
public class CrawlVisitor extends NodeVisitor {
	
	private Record record;
	/**
	 * While this stays false, processScript returns immediately and script tags are kept with
	 * their src and body.
	 */
	private boolean processJS = false;
	private String htmlUrl;
	private String htmlPath;
	/**
	 * Charset written into Content-Type meta tags of the output page; nothing here reads with it.
	 */
	private String encoding;
	/**
	 * Fallback charset for reading a downloaded CSS file when the getter reports no encoding (and
	 * no BOM is found) or reports "gzip".
	 */
	private String sourceEncoding;
	/**
	 * When true, a URL that already has an id is downloaded again under a new saveResource entry
	 * instead of reusing that id.
	 */
	private boolean force;
	
	public String getEncoding() {
		return encoding;
	}
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Value taken from the last base tag visited; tags processed before that tag resolve against
	 * htmlUrl instead.
	 */
	private String base;
	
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
	 * An emptied script element with no src keeps its place in the markup but carries no code. The
	 * body branch removes load handlers even though visitTag strips every "on" attribute before
	 * calling this.
	 */
	protected void processScript(Tag tag) {
		if(!this.processJS) return;
		if(tag instanceof ScriptTag) {
			tag.removeAttribute("src");
			tag.setChildren(new NodeList());
		} else if(tag instanceof BodyTag) {
			tag.removeAttribute("onload");
			tag.removeAttribute("onunload");
		}
	}
	
	/**
	 * Looks only at the first four bytes and returns a charset name or null. The stream is closed
	 * in the finally block, so callers must open a fresh stream to read the content. Example: a
	 * file starting EF BB BF yields "UTF-8"; FE FF yields "UTF-16BE".
	 */
	private String classifyBOM(InputStream is) {
	    String encoding = null;
		try {
		    byte[] rawByteSample = new byte[4];
		    // A file shorter than four bytes leaves the unread slots at zero rather than failing.
		    is.read(rawByteSample);
		    int b0 = rawByteSample[0] & 0xff;
		    int b1 = rawByteSample[1] & 0xff;
		    int b2 = rawByteSample[2] & 0xff;
		    int b3 = rawByteSample[3] & 0xff;
		    if(b0 == 0xef && b1 == 0xbb && b2 == 0xbf) {
		      encoding = "UTF-8";
		    } else if(b0 == 0xfe && b1 == 0xff) {
		      encoding = "UTF-16BE";
		    } else if(b0 == 0xff && b1 == 0xfe) {
		      encoding = "UTF-16LE";
		    } else if(b0 == 0x00 && b1 == 0x00 && b2 == 0xfe && b3 == 0xff) {
		      encoding = "UTF-32BE";
		    } else if(b0 == 0xff && b1 == 0xfe && b2 == 0x00 && b3 == 0x00) {
		      encoding = "UTF-32LE";
		    }
		} catch(Exception ex) {
		    ex.printStackTrace();
		    return encoding;
		} finally {
		    CloseHelper.closeInputStream(is);
		}
	    return encoding;
	}
	
	/**
	 * Rewrites a downloaded stylesheet in place: URLs matched by the background pattern are
	 * resolved against the stylesheet's own URL (not the page's), and the result is written back
	 * in UTF-8.
	 */
	protected void analysisCss(ResourceGetter rg, String resourceUrl, String savePath) {
		InputStreamReader isr = null;
		BufferedReader br = null;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		StringWriter sw = null;
		try {
			String enc = rg.getEncoding();
			// Charset precedence is: the getter's reported encoding, then a BOM in the saved file,
			// then sourceEncoding.
			if(enc == null) {
			    String unicodeEnc = classifyBOM(new FileInputStream(savePath));
			    if(unicodeEnc != null) enc = unicodeEnc;
			    else enc = this.sourceEncoding;
			}
			// A "gzip" value names a content encoding, not a charset, so the source encoding is
			// used instead.
			if("gzip".equals(enc)) {
			    enc = this.sourceEncoding;
			}
			sw = new StringWriter();
			isr = new InputStreamReader(new FileInputStream(savePath), enc);
			br = new BufferedReader(isr);
			String html = null;
			// The whole file is buffered before the FileOutputStream is opened, because opening it
			// truncates the file being read; readLine drops terminators, so every line comes out
			// ending in CRLF.
			while((html = br.readLine()) != null) {
				html = this.processByRegex(resourceUrl, CrawlPatterns.BACKGROUND_PATTERN, html);
				sw.write(html + "\r\n");
			}
			fos = new FileOutputStream(savePath);
			osw = new OutputStreamWriter(fos, "UTF-8");
			osw.write(sw.toString());
		} catch(Exception ex) {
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
	 * Link tags with a non-blank href are downloaded whatever their rel. Style elements are not
	 * downloaded; their text is rewritten against the page base and written back into the first
	 * child.
	 */
	protected void processCss(Tag tag) {
		try {
			if(tag.getTagName().equalsIgnoreCase("link")) {
				String href = tag.getAttribute("href");
				if(href == null || href.trim().equals("")) return;
				String resourceUrl = CommonUtil.fullUrl(getBase(), href);
				Long resourceId = CrawlDBOperations.getOperations().checkExist(resourceUrl);
				// An existing id is reused unless force is on, in which case the resource is
				// fetched again.
				if(resourceId == null || this.force) {
					ResourceIndex index = CrawlDBOperations.getOperations().saveResource(resourceUrl, this.record);
					// A null index leaves the tag's href pointing at the original URL.
					if(index != null) {
						String savePath = index.getSavePath();
						savePath = CommonUtil.getFilePathWithExt(savePath, resourceUrl);
						String filePath = CrawlConfig.getConfig().getBasePath() + savePath;
						String rel = tag.getAttribute("rel");
						boolean css = (rel != null && rel.toLowerCase().indexOf("stylesheet") >= 0)
								|| "text/css".equalsIgnoreCase(tag.getAttribute("type"));
						// Both paths get the suffix together so that the stored savePath names the
						// file actually written to disk.
						if(css && !filePath.endsWith(".css")) {
							filePath += ".css";
							savePath += ".css";
						}
						ResourceGetter rg = new ResourceGetter(resourceUrl);
						rg.download(this.htmlUrl, resourceUrl, filePath);
						if(css) {
							analysisCss(rg, resourceUrl, filePath);
						}
						// The hash is taken after analysisCss rewrote the file, so it covers the
						// rewritten content.
						index = CrawlDBOperations.getOperations().commitResource(index, MD5.asHex(MD5.getHash(new File(filePath))), savePath, this.record);
						tag.setAttribute("href", CrawlConfig.getConfig().getBaseUrl() + "?rid=" + index.getId());
					}
				} else {
					tag.setAttribute("href", CrawlConfig.getConfig().getBaseUrl() + "?rid=" + resourceId);
				}
			} else if(tag instanceof StyleTag) {
				String style = ((StyleTag) tag).getStyleCode();
				if(style != null && !style.trim().equals("")) {
					style = this.processByRegex(getBase(), CrawlPatterns.BACKGROUND_PATTERN, style);
				}
				// Only a first child that is Text or Remark receives the rewritten code; any other
				// child means the rewrite is dropped.
				Node child = tag.getFirstChild();
				if(child instanceof Text || child instanceof Remark) {
					child.setText(style);
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	protected void processImage(Tag tag) {
		try {
			// The type check sits inside the try because visitTag calls every process method on
			// every tag.
			if(!(tag instanceof ImageTag)) return;
			String src = tag.getAttribute("src");
			if(src == null) return;
			String resourceUrl = CommonUtil.fullUrl(getBase(), src);
			Long resourceId = CrawlDBOperations.getOperations().checkExist(resourceUrl);
			if(resourceId == null || this.force) {
				ResourceIndex index = CrawlDBOperations.getOperations().saveResource(resourceUrl, this.record);
				if(index != null) {
					String savePath = index.getSavePath();
					savePath = CommonUtil.getFilePathWithExt(savePath, resourceUrl);
					String filePath = CrawlConfig.getConfig().getBasePath() + savePath;
					ResourceGetter rg = new ResourceGetter(resourceUrl);
					rg.download(this.htmlUrl, resourceUrl, filePath);
					String ext = rg.getExt();
					// The extension comes from the getter after download. Example: savePath "a/12"
					// and ext "png" rename the file to "a/12.png" and record "a/12.png".
					if(ext != null && !savePath.endsWith(ext)) {
						new File(filePath).renameTo(new File(filePath + "." + ext));
						filePath += "." + ext;
						savePath += "." + ext;
					}
					File file = new File(filePath);
					// If the download left no file, a blank image is written so that hashing and
					// the committed path still refer to an existing file.
					if(!file.exists()) {
						CommonUtil.createBlankImage(filePath);
					}
					index = CrawlDBOperations.getOperations().commitResource(index, MD5.asHex(MD5.getHash(new File(filePath))), savePath, this.record);
					tag.setAttribute("src", CrawlConfig.getConfig().getBaseUrl() + "?rid=" + index.getId());
				}
			} else {
				tag.setAttribute("src", CrawlConfig.getConfig().getBaseUrl() + "?rid=" + resourceId);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	protected void processImageInput(Tag tag) {
		try {
			// Only input tags whose type is "image" carry a src worth fetching; every other input
			// returns here.
			if(!(tag instanceof InputTag && "image".equalsIgnoreCase(tag.getAttribute("type")))) {
				return;
			}
			String src = tag.getAttribute("src");
			if(src == null) return;
			String resourceUrl = CommonUtil.fullUrl(getBase(), src);
			Long resourceId = CrawlDBOperations.getOperations().checkExist(resourceUrl);
			if(resourceId == null || this.force) {
				ResourceIndex index = CrawlDBOperations.getOperations().saveResource(resourceUrl, this.record);
				if(index != null) {
					String savePath = index.getSavePath();
					savePath = CommonUtil.getFilePathWithExt(savePath, resourceUrl);
					String filePath = CrawlConfig.getConfig().getBasePath() + savePath;
					ResourceGetter rg = new ResourceGetter(resourceUrl);
					rg.download(this.htmlUrl, resourceUrl, filePath);
					String ext = rg.getExt();
					if(ext != null && !savePath.endsWith(ext)) {
						new File(filePath).renameTo(new File(filePath + "." + ext));
						filePath += "." + ext;
						savePath += "." + ext;
					}
					File file = new File(filePath);
					if(!file.exists()) {
						CommonUtil.createBlankImage(filePath);
					}
					index = CrawlDBOperations.getOperations().commitResource(index, MD5.asHex(MD5.getHash(new File(filePath))), savePath, this.record);
					tag.setAttribute("src", CrawlConfig.getConfig().getBaseUrl() + "?rid=" + index.getId());
				}
			} else {
				tag.setAttribute("src", CrawlConfig.getConfig().getBaseUrl() + "?rid=" + resourceId);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	protected void processObject(Tag tag) {
		try {
			if(!(tag instanceof ObjectTag)) return;
			// The parameter lookup tries SRC, src, MOVIE and movie in that order, and the first
			// non-null value wins.
			Hashtable params = ((ObjectTag) tag).getObjectParams();
			String paramName = "SRC";
			String swf = (String) params.get(paramName);
			if(swf == null) {
				paramName = "src";
				swf = (String) params.get(paramName);
			}
			if(swf == null) {
				paramName = "MOVIE";
				swf = (String) params.get(paramName);
			}
			if(swf == null) {
				paramName = "movie";
				swf = (String) params.get(paramName);
			}
			if(swf == null) return;
			
			String resourceUrl = CommonUtil.fullUrl(getBase(), swf);
			Long resourceId = CrawlDBOperations.getOperations().checkExist(resourceUrl);
			if(resourceId == null || this.force) {
				ResourceIndex index = CrawlDBOperations.getOperations().saveResource(resourceUrl, this.record);
				if(index != null) {
					String savePath = index.getSavePath();
					savePath = CommonUtil.getFilePathWithExt(savePath, resourceUrl);
					String filePath = CrawlConfig.getConfig().getBasePath() + savePath;
					ResourceGetter rg = new ResourceGetter(resourceUrl);
					rg.download(this.htmlUrl, resourceUrl, filePath);
					String ext = rg.getExt();
					if(ext != null && !savePath.endsWith(ext)) {
						new File(filePath).renameTo(new File(filePath + "." + ext));
						filePath += "." + ext;
						savePath += "." + ext;
					}
					index = CrawlDBOperations.getOperations().commitResource(index, MD5.asHex(MD5.getHash(new File(filePath))), savePath, this.record);
					// Both MOVIE and SRC are set whichever key held the URL, so either name a
					// player reads points at the local copy.
					params.put("MOVIE", CrawlConfig.getConfig().getBaseUrl() + "?rid=" + index.getId());
					params.put("SRC", CrawlConfig.getConfig().getBaseUrl() + "?rid=" + index.getId());
					((ObjectTag) tag).setObjectParams(params);
				}
			} else {
				params.put("SRC", CrawlConfig.getConfig().getBaseUrl() + "?rid=" + resourceId);
				params.put("MOVIE", CrawlConfig.getConfig().getBaseUrl() + "?rid=" + resourceId);
				((ObjectTag) tag).setObjectParams(params);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	protected void processFlash(Tag tag) {
		try {
			// The tag is matched by name, so any "embed" element qualifies whatever class the
			// parser built for it.
			if(!tag.getTagName().equalsIgnoreCase("embed")) return;
			String src = tag.getAttribute("src");
			if(src == null) return;
			String resourceUrl = CommonUtil.fullUrl(getBase(), src);
			Long resourceId = CrawlDBOperations.getOperations().checkExist(resourceUrl);
			if(resourceId == null || this.force) {
				ResourceIndex index = CrawlDBOperations.getOperations().saveResource(resourceUrl, this.record);
				if(index != null) {
					String savePath = index.getSavePath();
					savePath = CommonUtil.getFilePathWithExt(savePath, resourceUrl);
					String filePath = CrawlConfig.getConfig().getBasePath() + savePath;
					ResourceGetter rg = new ResourceGetter(resourceUrl);
					rg.download(this.htmlUrl, resourceUrl, filePath);
					String ext = rg.getExt();
					if(ext != null && !savePath.endsWith(ext)) {
						new File(filePath).renameTo(new File(filePath + "." + ext));
						filePath += "." + ext;
						savePath += "." + ext;
					}
					index = CrawlDBOperations.getOperations().commitResource(index, MD5.asHex(MD5.getHash(new File(filePath))), savePath, this.record);
					tag.setAttribute("src", CrawlConfig.getConfig().getBaseUrl() + "?rid=" + index.getId());
				}
			} else {
				tag.setAttribute("src", CrawlConfig.getConfig().getBaseUrl() + "?rid=" + resourceId);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Links are made absolute and opened in a new window; their targets are not downloaded or
	 * indexed.
	 */
	protected void processHyperlink(Tag tag) {
		if(tag.getTagName().equalsIgnoreCase("a")) {
			String href = tag.getAttribute("href");
			if(href == null || href.trim().equals("")) return;
			tag.setAttribute("href", CommonUtil.fullUrl(getBase(), href));
			tag.setAttribute("target", "_blank");
		}
	}
	
	/**
	 * Runs on every tag. The legacy background attribute goes through the image cycle, then URLs
	 * inside the inline style attribute are rewritten by the regex step.
	 */
	protected void processBackground(Tag tag) {
		try {
			String bg = tag.getAttribute("background");
			if(bg != null && !bg.trim().equals("")) {
				String resourceUrl = CommonUtil.fullUrl(getBase(), bg);
				Long resourceId = CrawlDBOperations.getOperations().checkExist(resourceUrl);
				if(resourceId == null || this.force) {
					ResourceIndex index = CrawlDBOperations.getOperations().saveResource(resourceUrl, this.record);
					if(index != null) {
						String savePath = index.getSavePath();
						savePath = CommonUtil.getFilePathWithExt(savePath, resourceUrl);
						String filePath = CrawlConfig.getConfig().getBasePath() + savePath;
						ResourceGetter rg = new ResourceGetter(resourceUrl);
						rg.download(this.htmlUrl, resourceUrl, filePath);
						String ext = rg.getExt();
						if(ext != null && !savePath.endsWith(ext)) {
							new File(filePath).renameTo(new File(filePath + "." + ext));
							filePath += "." + ext;
							savePath += "." + ext;
						}
						File file = new File(filePath);
						if(!file.exists()) {
							CommonUtil.createBlankImage(filePath);
						}
						index = CrawlDBOperations.getOperations().commitResource(index, MD5.asHex(MD5.getHash(new File(filePath))), savePath, this.record);
						tag.setAttribute("background", CrawlConfig.getConfig().getBaseUrl() + "?rid=" + index.getId());
					}
				} else {
					tag.setAttribute("background", CrawlConfig.getConfig().getBaseUrl() + "?rid=" + resourceId);
				}
			}
			String style = tag.getAttribute("style");
			if(style != null && !style.trim().equals("")) {
				style = this.processByRegex(getBase(), CrawlPatterns.BACKGROUND_PATTERN, style);
				tag.setAttribute("style", style);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public String getBase() {
		// A base that is not a full URL, such as "/static/", is ignored and htmlUrl is returned.
		if(this.base != null && CommonUtil.isFullUrl(this.base)) {
			return this.base;
		}
		return this.htmlUrl;
	}
	
	@Override
	public void visitRemarkNode(Remark remark) {
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void visitTag(Tag tag) {
		// The first Content-Type meta in the head is updated; if there is none, a new one is
		// appended after the existing children, creating the child list when the head is empty.
		if(tag instanceof HeadTag) {
			boolean exist = false;
			NodeList nl = tag.getChildren();
			for(int i=0; nl!=null && i<nl.size(); i++) {
				Node node = nl.elementAt(i);
				if(node instanceof MetaTag) {
					MetaTag mtag = (MetaTag) node;
					if("Content-Type".equalsIgnoreCase(mtag.getAttribute("http-equiv"))) {
						exist = true;
						mtag.setAttribute(new Attribute("content", "text/html; charset=" + this.encoding));
						break;
					}
				}
			}
			if(!exist) {
				MetaTag mt = new MetaTag();
				mt.setAttribute(new Attribute("http-equiv", "Content-Type"));
				mt.setAttribute(new Attribute("content", "text/html; charset=" + this.encoding));
				NodeList children = tag.getChildren();
				if(children == null) {
					tag.setChildren(new NodeList());
				}
				tag.getChildren().add(mt);
			}
		}
		// The base is recorded for URL resolution and its href removed; links rewritten here are
		// made absolute against it, so the page no longer depends on the tag.
		if(tag instanceof BaseHrefTag) {
			this.base = ((BaseHrefTag) tag).getBaseUrl();
			((BaseHrefTag) tag).removeAttribute("href");
			((BaseHrefTag) tag).setAttribute("target", "_blank");
		} else if(tag instanceof MetaTag) {
			String attr = tag.getAttribute("http-equiv");
			if(attr != null && attr.trim().equalsIgnoreCase("Content-Type")) {
				tag.setAttribute("content", "text/html; charset=" + this.encoding);
			}
		}
		// Event attributes are collected first and removed after the loop, because removing from
		// the vector while iterating would break the iterator. The match is case-sensitive, so
		// only names beginning with lowercase "on" go.
		Vector attrs = tag.getAttributesEx();
		if(attrs != null) {
			Iterator i = attrs.iterator();
			List events = new ArrayList();
			while(i.hasNext()) {
				Attribute attr = (Attribute) i.next();
				if(attr.getName() != null && attr.getName().startsWith("on")) {
					events.add(attr);
				}
			}
			attrs.removeAll(events);
		}
		// Each handler checks the tag type itself; the order matters only because
		// processBackground and processHyperlink apply to tags already handled by earlier steps.
		processScript(tag);
		processCss(tag);
		processImage(tag);
		processImageInput(tag);
		processFlash(tag);
		processObject(tag);
		processBackground(tag);
		processHyperlink(tag);
    }
	
	/**
	 * The pattern must have three groups: prefix, URL and suffix. Each match becomes the prefix, a
	 * "?rid=" URL and the suffix, and the text between matches is copied unchanged.
	 */
	public String processByRegex(String absoluteURL, Pattern p, String html) {
		try {
			Matcher m = p.matcher(html);
			StringBuffer sb = new StringBuffer();
			while(m.find()) {
				String resourceUrl = m.group(2);
				// Matches with an empty URL are written back as they were.
				if(resourceUrl == null || resourceUrl.trim().equals("")) {
					m.appendReplacement(sb, "$1$2$3");
					continue;
				}
				resourceUrl = CommonUtil.fullUrl(absoluteURL, resourceUrl);
				Long resourceId = CrawlDBOperations.getOperations().checkExist(resourceUrl);
				if(resourceId == null || this.force) {
					ResourceIndex index = CrawlDBOperations.getOperations().saveResource(resourceUrl, this.record);
					// When saveResource returns null nothing is appended for this match, so the
					// next appendReplacement or appendTail copies the original matched text.
					if(index != null) {
						String savePath = index.getSavePath();
						savePath = CommonUtil.getFilePathWithExt(savePath, resourceUrl);
						String filePath = CrawlConfig.getConfig().getBasePath() + savePath;
						ResourceGetter rg = new ResourceGetter(resourceUrl);
						rg.download(this.htmlUrl, resourceUrl, filePath);
						String ext = rg.getExt();
						// A stylesheet reached this way is itself rewritten and keeps its name;
						// other types get the extension appended as in the tag handlers.
						if(ext != null && rg.getExt().equals("css")) {
							analysisCss(rg, resourceUrl, filePath);
						} else if(ext != null && !filePath.endsWith(ext)) {
							new File(filePath).renameTo(new File(filePath + "." + ext));
							filePath += "." + ext;
							savePath += "." + ext;
						}
						File file = new File(filePath);
						if(!file.exists()) {
							CommonUtil.createBlankImage(filePath);
						}
						index = CrawlDBOperations.getOperations().commitResource(index, MD5.asHex(MD5.getHash(new File(filePath))), savePath, this.record);
						String fileName = CrawlConfig.getConfig().getBaseUrl() + "?rid=" + index.getId();
						m.appendReplacement(sb, "$1" + fileName + "$3");
					}
				} else {
					String fileName = CrawlConfig.getConfig().getBaseUrl() + "?rid=" + resourceId;
					m.appendReplacement(sb, "$1" + fileName + "$3");
				}
			}
			m.appendTail(sb);
			
			return sb.toString();
		} catch(Exception ex) {
			ex.printStackTrace();
			return html;
		}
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
