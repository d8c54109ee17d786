// Stand-in for Tecnick's HTMLEntities (com.tecnick.htmlutils) as this project calls it (no registry serves it).
package com.tecnick.htmlutils.htmlentities;

import org.apache.commons.lang.StringUtils;

public class HTMLEntities {

	private HTMLEntities() {
	}

	/** & becomes &amp;amp; (call it before the other escapes). */
	public static String htmlAmpersand(String str) {
		return StringUtils.replace(str, "&", "&amp;");
	}

	/** &lt; and &gt; become &amp;lt; and &amp;gt;. */
	public static String htmlAngleBrackets(String str) {
		return StringUtils.replace(StringUtils.replace(str, "<", "&lt;"), ">", "&gt;");
	}

	/** " and ' become &amp;quot; and &amp;#039;. */
	public static String htmlQuotes(String str) {
		return StringUtils.replace(StringUtils.replace(str, "\"", "&quot;"), "'", "&#039;");
	}
}
