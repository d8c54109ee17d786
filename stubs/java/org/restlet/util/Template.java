// Stands in for Restlet 1.1's API (org.restlet.util.Template), written from this project's callers.
package org.restlet.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A URI template such as "/s/{spaceId}/forms/{formId}?{query}", matched against the start of a raw remaining part.
 * A {variable} takes one or more characters other than '/', '?' and '#' (greedily, so "{desc};{type}" splits at the
 * last ';'); the rest of the template is literal. Variable values are kept raw (undecoded).
 */
public class Template {

	private final String pattern;
	private final Pattern regex;
	private final List<String> names = new ArrayList<String>();

	public Template(String pattern) {
		this.pattern = pattern;
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < pattern.length()) {
			int open = pattern.indexOf('{', i);
			int close = open < 0 ? -1 : pattern.indexOf('}', open);
			if (close < 0) {
				sb.append(Pattern.quote(pattern.substring(i)));
				break;
			}
			if (open > i) {
				sb.append(Pattern.quote(pattern.substring(i, open)));
			}
			names.add(pattern.substring(open + 1, close));
			sb.append("([^/?#]+)");
			i = close + 1;
		}
		this.regex = Pattern.compile(sb.toString());
	}

	/** The string given to attach(), unchanged. */
	public String getPattern() {
		return pattern;
	}

	/**
	 * Matches the template against the start of the string: puts the variables into the map and returns the matched
	 * length, or returns -1 (map untouched) if it does not match.
	 */
	public int parse(String formattedString, Map<String, Object> variables) {
		Matcher m = regex.matcher(formattedString);
		if (!m.lookingAt()) {
			return -1;
		}
		for (int g = 0; g < names.size(); g++) {
			variables.put(names.get(g), m.group(g + 1));
		}
		return m.end();
	}

	/** The matched length, or -1. */
	int match(String formattedString) {
		Matcher m = regex.matcher(formattedString);
		return m.lookingAt() ? m.end() : -1;
	}
}
