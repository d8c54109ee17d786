/*
 * Command-line check that fetches a status page from the given host and port and prints a code for
 * the outcome.
 */
package com.ixsatec.platform.test;

import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class TestOnlineChecker {

	public static void main(String[] args) {
		int value = testInternetConnection(args[0],args[1]);
		System.out.println("RETURN: "+value);
	}
	
	/**
	 * 检测Internet连接
	 */
	public static int testInternetConnection(String publicIp,String publicPort) {
		// On success this returns the page's first byte (0 to 255, or -1 if the page is empty); a
		// connect or read timeout returns -2, and any other failure returns -3.
		try {
			URL url = new URL("http://"+publicIp+":"+publicPort+"/magicflu/html/online.html");
			URLConnection con = url.openConnection();
			con.setConnectTimeout(3000);
			con.setReadTimeout(5000);
			return con.getInputStream().read();
		} catch(Exception e) {
			System.out.println(e.getMessage());
			System.out.println(e.getClass());
			System.out.println(e.getCause());
			if(e instanceof SocketTimeoutException) {
				return -2;
			} else {
				return -3;
			}
		}
	}

}
