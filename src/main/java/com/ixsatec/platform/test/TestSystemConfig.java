/*
 * Reads one property from the SystemConfig singleton, adds a "test" property set to "test", then
 * calls save.
 */
package com.ixsatec.platform.test;

import com.ixsatec.platform.runtime.conf.SystemConfig;

public class TestSystemConfig {
	
	public static void main(String[] args) {
		SystemConfig sc = SystemConfig.getInstance();
		String path = sc.getProperty("groovy.scripts.path");
		sc.addProperty("test", "test");
		sc.save();
	}

}
