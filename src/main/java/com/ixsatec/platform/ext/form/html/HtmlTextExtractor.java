/*
 * Turns an HTML string into its visible text with the Jericho parser and can cut the result to a
 * given maximum length.
 */
package com.ixsatec.platform.ext.form.html;

import au.id.jericho.lib.html.MasonTagTypes;
import au.id.jericho.lib.html.MicrosoftTagTypes;
import au.id.jericho.lib.html.PHPTagTypes;
import au.id.jericho.lib.html.Source;

public class HtmlTextExtractor {
	/**
	 * A negative length returns the whole text, while length 5 on "Hello world" gives "Hello".
	 * Attributes are left out, and any parse failure returns "".
	 */
	public static String extract(String html, int length) {
		try {
			MicrosoftTagTypes.register();
			PHPTagTypes.register();
			PHPTagTypes.PHP_SHORT.deregister(); // remove PHP short tags, otherwise
												// they override processing instructions
			MasonTagTypes.register();
			Source source = new Source(html);
			source.fullSequentialParse();
			String textInPage = source.getTextExtractor().setIncludeAttributes(false)
					.toString();
			if (textInPage == null)
				textInPage = "";
			if (length < 0)
				return textInPage;
			return textInPage.substring(0, textInPage.length() > length ? length : textInPage
					.length());
		} catch (Exception ex) {
			return "";
		}
	}

}
