/*
 * JUnit 3 test that runs one classpath-relative Groovy script through the GroovyRunner singleton
 * with a null second argument and asserts nothing.
 */
package com.ixsatec.platform.test;

import com.ixsatec.platform.runtime.groovy.GroovyRunner;

import junit.framework.TestCase;

public class TestGroovyRunner extends TestCase {

	protected void setUp() throws Exception {
	}

	protected void tearDown() throws Exception {
	}

	public void testRun() {
		String script = "com/ixsatec/platform/ext/form/formContextBuilder.groovy";
		GroovyRunner.getInstance().run(script, null);
	}

}
