/*
 * Keeps a JVM alive, doing nothing, for 60000 ms.
 */
package com.ixsatec.platform.test;

public class TestMinimumMemery {

	public static void main(String[] args) throws InterruptedException {
		Thread.sleep(60000);
	}

}
