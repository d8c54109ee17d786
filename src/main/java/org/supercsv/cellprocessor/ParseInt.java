/*
 * Converts a cell to an Integer. A null or blank value records an error and is returned unchanged.
 * An Integer passes through as it is. A String is parsed; a parse failure or any other type
 * records an error and returns null. Only a successful value goes on to next.
 */
package org.supercsv.cellprocessor;

import org.supercsv.cellprocessor.ift.LongCellProcessor;
import org.supercsv.cellprocessor.ift.StringCellProcessor;
import org.supercsv.exception.SuperCSVException;
import org.supercsv.util.CSVContext;

/**
 * Converts a String to an Integer
 *转换成整数对象
 */
public class ParseInt extends CellProcessorAdaptor implements StringCellProcessor {
	
	/**
	 * {@inheritDoc}
	 */
	public ParseInt() {
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @throws NullInputException
	 *             if next is null
	 */
	public ParseInt(final LongCellProcessor next) {
		super(next);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Object execute(final Object value, final CSVContext context) throws SuperCSVException {
		if (value == null ||  	value.toString().trim().equals("")) {
			setErrorInfo("第 "+(context.columnNumber+1)+" 列，输入值不能为空");
			return value;
		}
		
		Integer result = 0;
		if (value instanceof Integer){
			result = (Integer) value;
		}else if (value instanceof String){
			try{
				// The String is not trimmed here, so " 12" throws and is reported as invalid.
				result = new Integer((String) value);
			} catch (NumberFormatException e) {
				setErrorInfo("第 "+(context.columnNumber+1)+"列，输入值 \"" + value + "\" 不是合法的整数值");
				return null;
			}
		}else{
			// Other numeric types, such as a Long 5, are rejected rather than converted.
			setErrorInfo("第 "+(context.columnNumber+1)+"列，输入值 \"" + value + "\" 不是合法的整数值");
			return null;
		}
		
		return next.execute(result, context);
	}
	
}
