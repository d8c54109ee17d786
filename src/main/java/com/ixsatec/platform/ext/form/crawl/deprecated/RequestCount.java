package com.ixsatec.platform.ext.form.crawl.deprecated;

import java.util.HashMap;
import java.util.Map;

/**
 * 一次异步请求的计数器和结果：计数减到0时等待者被唤醒（以本对象为监视器）
 */
public class RequestCount {

	private int value;

	private boolean redirect = false;

	private String redirectLocation;

	private boolean html = false;

	// 资源URL - 保存路径
	private Map<String, String> links = new HashMap<String, String>();

	public RequestCount(int value) {
		this.value = value;
	}

	public synchronized int getValue() {
		return value;
	}

	public synchronized void decrement() {
		value--;
	}

	public boolean isRedirect() {
		return redirect;
	}

	public void setRedirect(boolean redirect) {
		this.redirect = redirect;
	}

	public String getRedirectLocation() {
		return redirectLocation;
	}

	public void setRedirectLocation(String redirectLocation) {
		this.redirectLocation = redirectLocation;
	}

	public boolean isHtml() {
		return html;
	}

	public void setHtml(boolean html) {
		this.html = html;
	}

	public Map<String, String> getLinks() {
		return links;
	}
}
