/*
 * Compass converter that indexes an HTML value as its plain text. On the way in, Jericho parses
 * the markup and extracts the text without attribute values; on the way out, the stored string
 * comes back unchanged. Null, blank or unparseable input becomes an empty string.
 */
package com.ixsatec.platform.ext.fulltext;

import au.id.jericho.lib.html.MasonTagTypes;
import au.id.jericho.lib.html.MicrosoftTagTypes;
import au.id.jericho.lib.html.PHPTagTypes;
import au.id.jericho.lib.html.Source;

import com.ixsatec.platform.runtime.conf.SystemConfig;

import org.compass.core.converter.ConversionException;
import org.compass.core.converter.basic.AbstractBasicConverter;
import org.compass.core.mapping.ResourcePropertyMapping;
import org.compass.core.marshall.MarshallingContext;

public class HtmlConverter extends AbstractBasicConverter {

	@Override
	protected Object doFromString(String value, ResourcePropertyMapping mapping, MarshallingContext context) throws ConversionException {
		return value;
	}

	@Override
	protected String doToString(Object o, ResourcePropertyMapping mapping, MarshallingContext context) {
		if (o == null) {
			return "";
		}
		String value = o.toString();
		if (value.trim().length() == 0) {
			return "";
		}
		
		try {
			// Registers Microsoft, PHP and Mason tag types, except short PHP tags, so that this
			// markup is parsed as tags rather than kept as text. Registration runs again on every
			// conversion.
			MicrosoftTagTypes.register(); 
			PHPTagTypes.register();
			PHPTagTypes.PHP_SHORT.deregister();
			MasonTagTypes.register();
			
			Source source = new Source(value);
	        source.fullSequentialParse();
	        String textInPage = source.getTextExtractor().setIncludeAttributes(false).toString();
	        return textInPage == null ? "" : textInPage;
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug())
				System.out.println("HtmlConverter.doToString: " + ex.getMessage());
			return "";
		}
	}

}
