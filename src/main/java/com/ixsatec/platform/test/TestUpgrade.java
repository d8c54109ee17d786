/*
 * Program that queries an upgrade service eleven times with fixed client details and prints the
 * status it returns, pausing three seconds between requests.
 */
package com.ixsatec.platform.test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

public class TestUpgrade {

	public static void main(String[] args) {
		for(int i=0;i<11;i++) {
			BufferedReader br = null;
			try {
				String passport = "testuser@mail.example";
				String domainName = "sampledomain";
				String digitalId = "100006";
				String coreVersion = "3.6.0.0005";
				String product = "Magicflu";
				String upgradeSite = "http://192.168.0.111:8080/mfservice/service/upgrade?passportId="+passport+"&digitalId="+digitalId+"&domainName="+domainName+"&product="+product+"&coreVersion="+coreVersion+"&os="+URLEncoder.encode(System.getProperty("os.name"),"UTF-8")+"&osv="+URLEncoder.encode(System.getProperty("os.version"),"UTF-8");
				br = new BufferedReader(new InputStreamReader(new URL(upgradeSite).openStream()));
				
				// The first response line is the status; for "retry" the second line gives the
				// wait in milliseconds, and an unknown status prints nothing.
				String status = br.readLine();
				if("accept".equals(status)) {
					System.out.println("accept");
				} else if("retry".equals(status)) {
					String timeout = br.readLine();
					System.out.println("retry after "+timeout+"ms");
				} else if("none".equals(status)) {
					System.out.println("没有新版本");
				}
				close(br);
				
				Thread.sleep(3000L);
				
			}  catch(Exception ex) {
				ex.printStackTrace();
				close(br);
			}
		}
	}

	private static void close(BufferedReader br) {
		try {
			// br is still null when opening the URL failed; the resulting NullPointerException is
			// caught and printed.
			br.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
