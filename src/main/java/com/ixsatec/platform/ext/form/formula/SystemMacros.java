/*
 * Holds the macro names of the serial counters in Chinese and English, with exact, case-sensitive
 * membership tests against each list.
 */
package com.ixsatec.platform.ext.form.formula;

import java.util.Arrays;
import java.util.List;

public class SystemMacros {

	public static String[] SYS_MACROS = { "_总流水号", "_日流水号", "_月流水号", "_年流水号" };

	/**
	 * The English list has a fifth name with no Chinese counterpart.
	 */
	public static String[] SYS_ENG_MACROS = { "UNIQUESERIAL", "DAYSERIAL", "MONTHSERIAL", "YEARSERIAL", "TEXTSERIAL" };

	public static boolean isValid(String macro) {
		List<String> list = Arrays.asList(SYS_MACROS);
		return list.contains(macro);
	}

	public static boolean isEngValid(String macro) {
		List<String> list = Arrays.asList(SYS_ENG_MACROS);
		return list.contains(macro);
	}
}
