/*
 * Splits a text block into HtmlObject entries: the first line sets the force flag, each line
 * matching HTML_PATTERN starts an entry, and other lines become content of the preceding entry.
 */
package com.ixsatec.platform.ext.form.crawl;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTMLSourceDecoder {
	
	private boolean force;
	
	/**
	 * The first group is greedy, so the id runs up to the last comma that is followed by one
	 * character and "="; in "urlA,b=c" the id is "A", the type "b" and the url "c".
	 */
	public static final Pattern HTML_PATTERN = Pattern.compile("url(.*),(.)=(.*)", 
			Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	
	public List<HtmlObject> decode(String htmlSource) {
		try {
			// Drops 9 leading and 3 trailing characters; shorter input throws, and that is
			// rethrown as RuntimeException.
			htmlSource = htmlSource.substring(9, htmlSource.length() - 3);
			List<HtmlObject> list = new ArrayList<HtmlObject>();
			StringReader sr = new StringReader(htmlSource);
			BufferedReader br = new BufferedReader(sr);
			String line = null;
			StringBuffer sb = new StringBuffer();
			try {
				line = br.readLine();
				// An empty body has no first line, so this throws and force defaults to true.
				this.force = "1".equals(line.trim());
			} catch(Exception ex) {
				force = true;
			}
			line = null;
			while((line = br.readLine()) != null) {
				Matcher m = HTML_PATTERN.matcher(line);
				if(m.matches()) {
					HtmlObject hto = new HtmlObject();
					hto.setId(m.group(1));
					hto.setType(m.group(2));
					hto.setUrl(m.group(3));
					list.add(hto);
					// Text before the first header stays buffered and joins the first entry's
					// content.
					if(sb.length() > 0 && list.size() > 1) {
						list.get(list.size() - 2).setContent(sb.toString());
						sb = new StringBuffer();
					}
				} else {
					sb.append(line + "\r\n");
				}
			}
			if(sb.length() > 0 && list.size() > 0) {
				list.get(list.size() - 1).setContent(sb.toString());
			}
			br.close();
			sr.close();
			
			return list;
		} catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public boolean isForce() {
		return force;
	}
	public void setForce(boolean force) {
		this.force = force;
	}
}
