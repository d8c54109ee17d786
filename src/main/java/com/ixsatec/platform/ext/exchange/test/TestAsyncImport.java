/*
 * Contains only an empty main method; running it does nothing.
 */
package com.ixsatec.platform.ext.exchange.test;

public class TestAsyncImport {

	public TestAsyncImport() {
	}

	public static void main(String[] args) throws Exception {
	}

}
