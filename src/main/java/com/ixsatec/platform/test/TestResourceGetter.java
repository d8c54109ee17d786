/*
 * JUnit 4 test that downloads a web page to a local file through ResourceGetter; setup and
 * teardown are empty and nothing is asserted.
 */
package com.ixsatec.platform.test;

import com.ixsatec.platform.ext.form.crawl.ResourceGetter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestResourceGetter {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testDownload() {
		ResourceGetter rg = new ResourceGetter("http://www.baidu.com");
		String resourceUrl = "http://www.baidu.com";
		String localPath = "c:/test/sina.html";
		// The same URL is passed as both of download's first two arguments.
		rg.download(resourceUrl, resourceUrl, localPath);
	}

}
