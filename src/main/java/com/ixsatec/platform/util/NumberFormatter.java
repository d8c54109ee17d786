/*
 * Formats a double to a fixed count of decimal places with DecimalFormat. For example, 3.14159
 * with digits 2 gives "3.14". With digits 0 the pattern "###" rounds to a whole number, so 3.7
 * gives "4".
 */
package com.ixsatec.platform.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class NumberFormatter {
	public static  String  formatNumber(double value,int digits) {
		if(digits==0) {
			NumberFormat formatter = new DecimalFormat("###");  
			return formatter.format(value);  
		}
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<digits;i++) {
			sb.append("0");
		}
		// The "#0" part keeps at least one integer digit, so 0.5 with digits 1 prints as "0.5",
		// not ".5".
		NumberFormat formatter = new DecimalFormat("#0."+sb.toString());  
		return formatter.format(value);  
	}
}
