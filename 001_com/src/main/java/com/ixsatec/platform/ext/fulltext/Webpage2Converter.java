/*
 * Turns a stored attachment path into the plain text of the HTML file it names, for full-text
 * indexing through the Compass converter hooks. doToString resolves the path under the
 * "attachment.base" setting, reads the file as UTF-8, parses it with Jericho and returns its text
 * without attribute values. doFromString hands stored text back unchanged.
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

public class Webpage2Converter extends AbstractBasicConverter {

	@Override
	protected Object doFromString(String text, ResourcePropertyMapping mapping,
			MarshallingContext context) throws ConversionException {
		// Reading back from the index returns the stored string itself; no file is opened.
		return text;
	}

	@Override
	protected String doToString(Object obj, ResourcePropertyMapping mapping,
			MarshallingContext context) {
		if (obj == null)
			return "";
		String uri = obj.toString();

		//如果附件标记为系统业务数据库中的附件, 则直接返回空
		if (uri.endsWith("attachment"))
			return null;

		String attachmentDir = SystemConfig.getInstance().getProperty(
				"attachment.base");
		// Plain concatenation with no separator added: "/data/att" plus "/2009/a.html" gives
		// "/data/att/2009/a.html".
		uri = attachmentDir + uri;

		FileInputStream fis = null;
		InputStreamReader isr = null;
		try {
			fis = new FileInputStream(uri);
			isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(isr);

			// Registration happens before the Source is built so that the parse recognises these
			// server-side tag forms.
			MicrosoftTagTypes.register();
			PHPTagTypes.register();
			PHPTagTypes.PHP_SHORT.deregister(); // prevent PHP short tags
			// interfering with other
			// tags
			MasonTagTypes.register();

			Source source = new Source(br);

			source.fullSequentialParse();
			String textInPage = source.getTextExtractor().setIncludeAttributes(
					false).toString();
			if (textInPage == null)
				textInPage = "";
			return textInPage;
		} catch (Exception ex) {
			// Any open or parse failure, a missing file included, is printed to standard output
			// and indexed as an empty string.
			System.out.println("WebpageConverter2.doToString: "
					+ ex.getMessage());
			return "";
		}finally{
			CloseHelper.closeInputStream(fis);
			CloseHelper.closeReader(isr);
		}
	}
}
