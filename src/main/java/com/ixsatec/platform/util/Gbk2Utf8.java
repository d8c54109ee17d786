package com.ixsatec.platform.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GBK网页转存为UTF-8时，把页面里声明的字符集改成UTF-8<br>
 * （内容已按GBK解码成字符串，只需改meta和xml声明）
 */
public class Gbk2Utf8 {

	private static final Pattern META = Pattern.compile("<meta\\b[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern XML_DECLARATION = Pattern.compile("<\\?xml\\b[^>]*\\?>", Pattern.CASE_INSENSITIVE);
	private static final Pattern GBK_CHARSET = Pattern.compile(
			"((?:charset|encoding)\\s*=\\s*[\"']?)(?:gb2312|gbk|gb18030|x-gbk|cp936)\\b", Pattern.CASE_INSENSITIVE);

	public static String encode(String content) {
		if (content == null) {
			return null;
		}
		return replaceIn(replaceIn(content, META), XML_DECLARATION);
	}

	private static String replaceIn(String content, Pattern tag) {
		Matcher m = tag.matcher(content);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String replaced = GBK_CHARSET.matcher(m.group()).replaceAll("$1UTF-8");
			m.appendReplacement(sb, Matcher.quoteReplacement(replaced));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
