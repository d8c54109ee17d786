/*
 * Fetches a URL and returns its body as text, decoded as UTF-8, with every line ended by a
 * newline.
 */
package com.ixsatec.platform.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class UrlUtil {
	
	public static String readHtml(String pageurl){
		System.out.println(pageurl);
		StringBuffer sb = new StringBuffer(2048);
		URL url = null;
		InputStream input = null;
		BufferedReader br = null;
		try {
			url = new URL(pageurl);
		} catch (MalformedURLException e) {
		}
		try {
			String fileline = null;
			// An IOException while opening or reading is caught, and whatever text was collected
			// up to that point is returned, possibly an empty string.
			input = url.openStream();
			InputStreamReader reader = new InputStreamReader(input,"UTF-8");		
			br = new BufferedReader(reader);
			while ((fileline = br.readLine()) != null) {
				// readLine strips the original line endings, so "\r\n" input comes back as "\n".
				sb.append(fileline + "\n");	
			}
		} catch (IOException e) {
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	return sb.toString();
	}
}
