package org.supercsv.cellprocessor;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.supercsv.cellprocessor.ift.DateCellProcessor;
import org.supercsv.cellprocessor.ift.StringCellProcessor;
import org.supercsv.exception.SuperCSVException;
import org.supercsv.util.CSVContext;

/**
 * Parses a date and time value.
 * 对输入字符串进行格式化，按照执行过程中指定的日期格式进行格式化
 */
public class ParseDateTime extends CellProcessorAdaptor implements StringCellProcessor {
	protected final DateFormat formatter;
	
	/**
	 * Constructs a new <tt>ParseDateTime</tt> processor, which tries to parse a string into a timestamp, with the
	 * specified date format
	 */
	public ParseDateTime(final String format) {
		this.formatter = new SimpleDateFormat(format);
		this.formatter.setLenient(false);
	}
	
	/**
	 * Constructs a new <tt>ParseDateTime</tt> processor, which tries to parse a string into a timestamp, with the
	 * specified date format
	 * 
	 * @throws NullInputException
	 *             if next is null
	 */
	public ParseDateTime(final String format, DateCellProcessor next) {
		super(next);
		this.formatter = new SimpleDateFormat(format);
		this.formatter.setLenient(false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Object execute(final Object value, final CSVContext context) throws SuperCSVException {
		if( value == null || value.toString().trim().equals("") ) {
			setErrorInfo("第 "+(context.columnNumber+1)+" 列，输入值不能为空");
			return value;
		}	
		
		try {
			java.sql.Timestamp result = new java.sql.Timestamp(formatter.parse((String) value).getTime());
			return next.execute(result, context);
		}
		catch(ParseException e) {
			setErrorInfo("第 "+(context.columnNumber+1)+" 列，输入值 \"" + value + "\" 不是合法日期类型（例如：2008-08-08）");
			return null;
		}
	}
}
