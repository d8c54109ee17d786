package com.ixsatec.platform.ext.form.crawl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 网页资源的扩展名与MIME类型对照
 */
public class MIMEMapping {

	// 扩展名 - MIME类型
	private static final Map<String, String> EXT_TO_MIME = new LinkedHashMap<String, String>();

	// MIME类型 - 扩展名（取第一个登记的扩展名）
	private static final Map<String, String> MIME_TO_EXT = new HashMap<String, String>();

	static {
		add("html", "text/html");
		add("htm", "text/html");
		add("shtml", "text/html");
		add("xhtml", "application/xhtml+xml");
		add("css", "text/css");
		add("js", "application/x-javascript");
		add("js", "application/javascript");
		add("js", "text/javascript");
		add("txt", "text/plain");
		add("xml", "text/xml");
		add("xml", "application/xml");
		add("json", "application/json");
		add("gif", "image/gif");
		add("jpg", "image/jpeg");
		add("jpeg", "image/jpeg");
		add("jpe", "image/jpeg");
		add("jpg", "image/pjpeg");
		add("png", "image/png");
		add("png", "image/x-png");
		add("bmp", "image/bmp");
		add("bmp", "image/x-ms-bmp");
		add("ico", "image/x-icon");
		add("ico", "image/vnd.microsoft.icon");
		add("svg", "image/svg+xml");
		add("tif", "image/tiff");
		add("tiff", "image/tiff");
		add("webp", "image/webp");
		add("swf", "application/x-shockwave-flash");
		add("flv", "video/x-flv");
		add("mp3", "audio/mpeg");
		add("wav", "audio/x-wav");
		add("wma", "audio/x-ms-wma");
		add("mid", "audio/midi");
		add("mp4", "video/mp4");
		add("avi", "video/x-msvideo");
		add("wmv", "video/x-ms-wmv");
		add("mpg", "video/mpeg");
		add("mpeg", "video/mpeg");
		add("mov", "video/quicktime");
		add("rm", "application/vnd.rn-realmedia");
		add("pdf", "application/pdf");
		add("doc", "application/msword");
		add("xls", "application/vnd.ms-excel");
		add("ppt", "application/vnd.ms-powerpoint");
		add("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		add("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		add("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
		add("rtf", "application/rtf");
		add("zip", "application/zip");
		add("rar", "application/x-rar-compressed");
		add("gz", "application/x-gzip");
		add("jar", "application/java-archive");
		add("class", "application/java-vm");
		add("htc", "text/x-component");
		add("woff", "application/font-woff");
		add("woff2", "font/woff2");
		add("ttf", "application/x-font-ttf");
		add("eot", "application/vnd.ms-fontobject");
		add("otf", "font/otf");
	}

	private static void add(String ext, String mime) {
		if (!EXT_TO_MIME.containsKey(ext))
			EXT_TO_MIME.put(ext, mime);
		if (!MIME_TO_EXT.containsKey(mime))
			MIME_TO_EXT.put(mime, ext);
	}

	/**
	 * 是否为已知的资源扩展名
	 */
	public static boolean isValid(String ext) {
		if (ext == null)
			return false;
		return EXT_TO_MIME.containsKey(ext.trim().toLowerCase());
	}

	/**
	 * MIME类型对应的扩展名，未知时返回null
	 */
	public static String getExt(String mimeType) {
		if (mimeType == null)
			return null;
		String mime = mimeType.trim().toLowerCase();
		int index = mime.indexOf(';');
		if (index > -1)
			mime = mime.substring(0, index).trim();
		return MIME_TO_EXT.get(mime);
	}

	/**
	 * 扩展名对应的MIME类型，未知时返回null
	 */
	public static String getMimeType(String ext) {
		if (ext == null)
			return null;
		return EXT_TO_MIME.get(ext.trim().toLowerCase());
	}
}
