/*
 * Holds case-insensitive patterns that find resource URLs in HTML and CSS text; each splits a
 * match into the text before the URL, the unquoted URL, and the text after it, as groups one to
 * three.
 */
package com.ixsatec.platform.ext.form.crawl;

import java.util.regex.Pattern;

public class CrawlPatterns {
	public final static Pattern IMAGE_PATTERN = Pattern
			.compile("(<[\\s]*img[^>]+src[\\s]*=[\\s]*[\"|\'])([^\"\']*)([\\s]*[\"|\'])",
					Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	/**
	 * Matches every link tag that has an href, not only stylesheet links.
	 */
	public final static Pattern CSS_PATTERN = Pattern
			.compile("(<[\\s]*link[^>]+href[\\s]*=[\\s]*[\"|\'])([^\"\']*)([\\s]*[\"|\'])",
					Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	public final static Pattern SCRIPT_PATTERN = Pattern
			.compile("(<[\\s]*script[^>]+src[\\s]*=[\\s]*[\"|\'])([^\"\']*)([\\s]*[\"|\'])",
					Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	public final static Pattern FLASH_PATTERN = Pattern
			.compile("(<[\\s]*embed[^>]+src[\\s]*=[\\s]*[\"|\'])([^\"\']*)([\\s]*[\"|\'])",
					Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	/**
	 * i+ needs at least one i, so a bare frame tag is not matched.
	 */
	public final static Pattern FRAME_PATTERN = Pattern.compile(
			"(<[\\s]*i+frame[^>]+src[\\s]*=[\\s]*[\"|\'])([^\"\']*)([\\s]*[\"|\'])", Pattern.CASE_INSENSITIVE
					| Pattern.UNICODE_CASE);
	/**
	 * Quotes are optional here, and the URL stops at a quote or closing parenthesis; url( 'a.png'
	 * ) gives a.png as group two.
	 */
	public final static Pattern BACKGROUND_PATTERN = Pattern.compile(
			"(url[\\s]*\\([\\s]*[\"|\']?)([^\"\')]*)([\\s]*[\"|\']?[\\s]*\\))", Pattern.CASE_INSENSITIVE
					| Pattern.UNICODE_CASE);
}
