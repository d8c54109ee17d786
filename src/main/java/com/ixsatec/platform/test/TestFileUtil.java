/*
 * Test that asks FileUtil to create a directory under the configured crawl.base path.
 */
package com.ixsatec.platform.test;

import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestFileUtil {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testCreateFileDir() {
		String base = SystemConfig.getInstance().getProperty("crawl.base");
		String parent = "1";
		// Each of the eleven passes builds the same path, base plus "/1", because parent never
		// changes.
		for(int i=0;i<11;i++) {
			FileUtil.createFileDir(base+"/"+parent);
		}
	}

}
