/*
 * Compass converter that indexes HTML as plain text. doToString parses the value with the Jericho
 * parser after registering the Microsoft, PHP and Mason tag types, with PHP short tags removed,
 * and returns the extracted text without attribute values. Null input and any parsing error give
 * an empty string, and the error is only printed. doFromString returns the stored string
 * unchanged.
 */
package com.ixsatec.platform.ext.fulltext;

import au.id.jericho.lib.html.MasonTagTypes;
import au.id.jericho.lib.html.MicrosoftTagTypes;
import au.id.jericho.lib.html.PHPTagTypes;
import au.id.jericho.lib.html.Source;

import org.compass.core.converter.ConversionException;
import org.compass.core.converter.basic.AbstractBasicConverter;
import org.compass.core.mapping.ResourcePropertyMapping;
import org.compass.core.marshall.MarshallingContext;

public class HtmlConverter extends AbstractBasicConverter {

	protected Object doFromString(String value, ResourcePropertyMapping mapping, MarshallingContext context) throws ConversionException {
		return value;
	}

	protected String doToString(Object o, ResourcePropertyMapping mapping, MarshallingContext context) {
		if (o == null)
			return "";

		String value = o.toString();
		try {
			MicrosoftTagTypes.register();
			PHPTagTypes.register();
			PHPTagTypes.PHP_SHORT.deregister(); // remove PHP short tags, otherwise they override
												// processing instructions
			MasonTagTypes.register();

			Source source = new Source(value);
			source.fullSequentialParse();

			String textInPage = source.getTextExtractor().setIncludeAttributes(false).toString();

			if (textInPage == null)
				textInPage = "";
			return textInPage;

		} catch (Exception ex) {
			System.out.println("HtmlConverter.doToString: " + ex.getMessage());
		}
		return "";
	}
}
