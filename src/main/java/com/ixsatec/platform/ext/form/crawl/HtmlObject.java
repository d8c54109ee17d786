/*
 * Holds the state of one crawled resource: id, URL, parent URL, base, type, encoding, save path,
 * flags for loading and HTML, and its content. The getters and setters only pass these fields
 * through, except that the content setter rewrites placeholder tokens and the level is worked out
 * from the id on every read.
 */
package com.ixsatec.platform.ext.form.crawl;

public class HtmlObject {
	private String id;
	private String url;
	private String type;
	private String content;
	private String savePath;
	private boolean needsLoad = false;
	private boolean isHtml = true;
	private String parentUrl;
	private int level;	
	private String encoding;
	private boolean isAboutBlank;
	
	private String base;
	
	/**
	 * True only for a non-null URL with at least one non-whitespace character.
	 */
	public boolean hasValidUrl() {
		return url != null && url.trim().length() > 0;
	}
	
	public String getBase() {
		return base;
	}

	public void setBase(String base) {
		this.base = base;
	}



	public boolean isAboutBlank() {
		return isAboutBlank;
	}

	public void setAboutBlank(boolean isAboutBlank) {
		this.isAboutBlank = isAboutBlank;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public boolean isNeedsLoad() {
		return needsLoad;
	}

	public void setNeedsLoad(boolean needsLoad) {
		this.needsLoad = needsLoad;
	}

	public boolean isHtml() {
		return isHtml;
	}

	public void setHtml(boolean isHtml) {
		this.isHtml = isHtml;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		// Turns the placeholder tokens back into "]]>", "<xml" and "</xml>"; a null content throws
		// here.
		content = content.replaceAll("\\[mf_com_content\\]", "]]>");
		content = content.replaceAll("\\[mf_xml_start\\]", "<xml");
		content = content.replaceAll("\\[mf_xml_end\\]", "</xml>");
		this.content = content;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public int getLevel() {
		// Counts the dot-separated parts of the id, so "1.4.2" gives 3; trailing empty parts are
		// dropped, and a null id throws.
		level = id.split("\\.").length;
		return level;
	}

	public String getParentUrl() {
		return parentUrl;
	}

	public void setParentUrl(String parentUrl) {
		this.parentUrl = parentUrl;
	}
	
	
}
