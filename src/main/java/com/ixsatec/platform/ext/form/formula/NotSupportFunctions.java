/*
 * Tells whether a formula function name is in a fixed set of unsupported names, matching
 * case-insensitively by upper-casing the given name first.
 */
package com.ixsatec.platform.ext.form.formula;

import java.util.Arrays;

public class NotSupportFunctions {
	private static String[] notSupportFuncs = new String[]{
		"ZERO", "TEN", "LOG_10_TO_BASE_E", 
		"ISNA", "ISREF", "ISLOGICAL", "ISNONTEXT", "ISNUMBER", "ISTEXT", "EMPTY_STRING",
		"COUNTIF",
		"INDEX", "LOOKUP", "MATCH", "OFFSET",
		"ROW", "ROWS", "HYPERLINK",	"INDIRECT",
		"KTHSMALLEST", "SUMPRODUCT", "SUMX2MY2",
	};
	
	public static boolean notSupport(String name) {
		String upperName = new String(name).toUpperCase();
		// Binary search needs a sorted array, so the shared static array is sorted before every
		// search.
		Arrays.sort(notSupportFuncs);
		return Arrays.binarySearch(notSupportFuncs, upperName) > -1;
	}	
}
