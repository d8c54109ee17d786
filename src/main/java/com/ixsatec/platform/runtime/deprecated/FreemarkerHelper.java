/*
 * Holds one empty private static method and no other members.
 */
package com.ixsatec.platform.runtime.deprecated;

/**
 * Freemarker辅助类
 */
public class FreemarkerHelper {

	private static void init() {
	}

}
