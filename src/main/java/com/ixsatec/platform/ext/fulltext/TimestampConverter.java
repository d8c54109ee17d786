/*
 * Writes date values to a Compass index as "yyyy-MM-dd HH:mm:ss" text and passes strings through
 * unchanged; text read back is returned as the same string, not parsed into a Date.
 */
package com.ixsatec.platform.ext.fulltext;

import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.compass.core.converter.ConversionException;
import org.compass.core.converter.basic.AbstractBasicConverter;
import org.compass.core.mapping.ResourcePropertyMapping;
import org.compass.core.marshall.MarshallingContext;

public class TimestampConverter extends AbstractBasicConverter {

	/**
	 * One formatter is shared by all calls, and SimpleDateFormat is not thread-safe, so formatting
	 * locks on it.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	protected Object doFromString(String value, ResourcePropertyMapping mapping,
			MarshallingContext context) throws ConversionException {
		return value;
	}

	protected String doToString(Object o, ResourcePropertyMapping mapping,
			MarshallingContext context) {
		try {
			if(o == null)
				return "";
			if(o instanceof String)
				return (String)o;
			// Any other type fails the Date cast and falls to the catch, giving "".
			synchronized(sdf){ return sdf.format((Date)o); }
		} catch (Exception ex) {
			// The message prints only in debug mode, but the caller gets "" either way.
			if(SystemConfig.getInstance().isDebug())
				System.out.println("TimestampConverter.doToString: " + ex.getMessage());
			return "";
		}
	}

}
