/*
 * Requests a fixed page at a given host and port and reports the first byte of the response. It
 * prints the outcome code.
 */
package com.ixsatec.platform.test;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class TestOnlineChecker {

	public static void main(String[] args) {
		// Both arguments are required; fewer than two throws ArrayIndexOutOfBoundsException.
		int value = testInternetConnection(args[0], args[1]);
		System.out.println("RETURN: " + value);
	}
	
	/**
	 * Returns the first byte, 0 to 255, or -1 for an empty body. A connect or read timeout (3 s
	 * and 5 s) gives -2 and any other failure gives -3.
	 */
	public static int testInternetConnection(String publicIp, String publicPort) {
		try {
			URL url = new URL("http://" + publicIp + ":" + publicPort + "/magicflu/html/online.html");
	        URLConnection con = url.openConnection();
	        con.setConnectTimeout(3000);
	        con.setReadTimeout(5000);
	        InputStream ins = con.getInputStream();
	        int ch = ins.read();
	        return ch;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			System.out.println(e.getClass());
			System.out.println(e.getCause());
			if (e instanceof SocketTimeoutException) {
				return -2;
			} else {
				return -3;
			}
		}
      }

}
