/*
 * JUnit 4 test class whose only test is empty, so it always passes.
 */
package com.ixsatec.platform.test;

import org.junit.Test;

public class TestRegistryProcessor {

	@Test
	public void testWrite() {
	}

}
