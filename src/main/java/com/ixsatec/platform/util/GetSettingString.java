/*
 * Two static methods returning the fixed strings "usernum" and "username".
 */
package com.ixsatec.platform.util;

public class GetSettingString {
	
	public static String getUserNum(){
		return "usernum";
	}
	
	public static String getUserName(){
		return "username";
	}

}
