/*
 * Translates a multi-choice cell. The input is trimmed, encoded commas are decoded, and it is
 * split on commas. Each piece is looked up in valueMap, which must be set before execute. The
 * mapped values are joined with commas and passed to next. If any piece has no mapping, an error
 * quoting the whole input is recorded and null is returned.
 */
package org.supercsv.cellprocessor.constraint;

import java.util.Map;

import org.supercsv.cellprocessor.CellProcessorAdaptor;
import org.supercsv.cellprocessor.ift.BoolCellProcessor;
import org.supercsv.cellprocessor.ift.DateCellProcessor;
import org.supercsv.cellprocessor.ift.DoubleCellProcessor;
import org.supercsv.cellprocessor.ift.LongCellProcessor;
import org.supercsv.cellprocessor.ift.StringCellProcessor;
import org.supercsv.exception.SuperCSVException;
import org.supercsv.util.CSVContext;

/**
 * Checkbox cell processor: maps each comma-separated input value through the value map.
 * 
 */
public class ChekboxProcessor extends CellProcessorAdaptor implements BoolCellProcessor , DateCellProcessor, DoubleCellProcessor, LongCellProcessor, StringCellProcessor   {

	private Map<String,String> valueMap;
	
	
	public ChekboxProcessor() {
	}

	/**
	 * @return the valueMap
	 */
	public Map<String,String> getValueMap() {
		return valueMap;
	}
	
	/**
	 * @param valueMap the valueMap to set
	 */
	public void setValueMap(Map<String,String> valueMap) {
		this.valueMap = valueMap;
	}

	@Override
	public Object execute(Object value, CSVContext context)
			throws SuperCSVException, ClassCastException {
		//判断输入值是否为空
		if( value == null || value.toString().trim().equals("") ) {
			setErrorInfo("第 "+(context.columnNumber+1)+" 列，输入值不能为空");
			return value;
		}
		
		Object newValue = value;
		String strValue = newValue.toString().trim();
		
		if (strValue.toString().lastIndexOf("&#44;")>=0){
			// Decoding first means "a&#44;b" is treated as the two pieces "a" and "b".
			strValue  = strValue.replaceAll("&#44;", ",");
		}
		
		// Pieces are not trimmed, so "a, b" looks up " b" with its leading space.
		String[] vals = strValue.toString().split(",");
		StringBuffer sb =   new StringBuffer();
		for (String val : vals ){
			if (valueMap.get(val) == null){
				Object info = newValue;
				setErrorInfo("第 "+(context.columnNumber+1)+" 列，输入值 \"" + info + "\" 未在选项中找到对应值");
				return null;
			}else {
				sb.append(valueMap.get(val)+",");
			}
			
		}
		String result = sb.toString();
		if (result.length() > 0) {
			// Drops the trailing comma added in the loop, e.g. "X,Y," becomes "X,Y".
			result = result.substring(0, result.length()-1);
		}
		return next.execute(result, context);
	}
	
}
