/*
 * Converts Date properties for Compass full-text indexing, writing each date as a yyyy-MM-dd
 * string; reading back returns the stored string unparsed.
 */
package com.ixsatec.platform.ext.fulltext;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.compass.core.converter.ConversionException;
import org.compass.core.converter.basic.AbstractBasicConverter;
import org.compass.core.mapping.ResourcePropertyMapping;
import org.compass.core.marshall.MarshallingContext;

public class DateConverter extends AbstractBasicConverter {

	/**
	 * SimpleDateFormat is not thread-safe, so this shared instance is only used inside a lock.
	 */
	private SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
	
	protected Object doFromString(String value,
			ResourcePropertyMapping mapping,
			MarshallingContext context) throws ConversionException {
		return value;
	}

	protected String doToString(Object o, ResourcePropertyMapping mapping,
			MarshallingContext context) {
		try{
			// Null and failed conversions, such as a non-Date value, both yield an empty string.
			if(o==null)return "";
			synchronized(sdf){ return sdf.format((Date)o); }
		}catch(Exception ex){
			System.out.println("DateConverter.doToString: "+ex.getMessage());
			return "";
		}
	}

}
