/*
 * Prints how CommonUtil.fullUrl resolves a stylesheet path with six "../" segments against a deep
 * page URL.
 */
package com.ixsatec.platform.ext.form.crawl;

public class TestFullURL {
	public static void main(String[] args) {
		try {
			System.out
					.println(CommonUtil
							.fullUrl(
									"http://www.bank.example/cn/hq/site/index/index.jsp/lang=cn/index.html",
									"../../../../../../wwwroot/images/hqv2/css/main.css"));
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
