/*
 * Prints whether one private-range IPv4 address counts as localhost and as the local network.
 */
package com.ixsatec.platform.test;

import com.ixsatec.platform.util.PlatformUtil;

public class TestPlatformUtil {

	public static void main(String[] args) {
		System.out.println(PlatformUtil.isFromLocalhost("192.168.0.111"));
		System.out.println(PlatformUtil.isFromLocalNetwork("192.168.0.111"));
	}

}
