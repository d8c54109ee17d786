/*
 * Compass converter that indexes a crawled web page and reduces it to its visible text. The stored
 * value is a download URL path, which is mapped to a file under the crawl.base directory and
 * parsed as UTF-8 HTML. Reading back from the index returns the string unchanged, and any file or
 * parse failure gives an empty string.
 */
package com.ixsatec.platform.ext.fulltext;

import au.id.jericho.lib.html.MasonTagTypes;
import au.id.jericho.lib.html.MicrosoftTagTypes;
import au.id.jericho.lib.html.PHPTagTypes;
import au.id.jericho.lib.html.Source;

import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.compass.core.converter.ConversionException;
import org.compass.core.converter.basic.AbstractBasicConverter;
import org.compass.core.mapping.ResourcePropertyMapping;
import org.compass.core.marshall.MarshallingContext;

public class WebpageConverter extends AbstractBasicConverter {

	protected Object doFromString(String value, ResourcePropertyMapping mapping,
			MarshallingContext context) throws ConversionException {
		return value;
	}

	protected String doToString(Object o, ResourcePropertyMapping mapping,
			MarshallingContext context) {
		if(o == null)
			return "";
		String value = o.toString();
		try {
			// Removes the first 23 characters, the length of the literal prefix, without checking
			// that the value starts with it; the prefix followed by "/site/a.html" becomes
			// "/site/a.html". A value shorter than 23 characters makes substring throw, and the
			// method returns null.
			value = value.substring("/magicflu/html/download".length());
		} catch (Exception ex) {
			return null;
		}		
		String attachmentDir = SystemConfig.getInstance().getProperty("crawl.base");
		value = attachmentDir + value;
		FileInputStream fis = null;
		InputStreamReader isr = null;
		try {
			fis = new FileInputStream(value);
			isr = new InputStreamReader(fis ,"UTF-8");
			BufferedReader br = new BufferedReader(isr);
			// The same global tag-type registration as in the attachment-based converter, redone
			// on each conversion before parsing.
			MicrosoftTagTypes.register();
			PHPTagTypes.register();
			PHPTagTypes.PHP_SHORT.deregister();
			MasonTagTypes.register();
			Source source = new Source(br);
			source.fullSequentialParse();		
			// Text comes from the fully parsed page with attribute values excluded, and a null
			// result is turned into an empty string.
			String textInPage = source.getTextExtractor().setIncludeAttributes(false).toString();
			if(textInPage == null)
				textInPage = "";
			return textInPage;
		} catch (Exception ex) {
			if(SystemConfig.getInstance().isDebug())
				System.out.println("WebpageConverter.doToString: " + ex.getMessage());
			return "";
		} finally {
			CloseHelper.closeInputStream(fis);
			CloseHelper.closeReader(isr);
		}

	}

}
