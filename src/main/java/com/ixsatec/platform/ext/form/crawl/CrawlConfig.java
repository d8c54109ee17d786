/*
 * Holds process-wide crawl settings in one lazily created instance: the save strategy is kept in
 * memory, defaulting to KEEP. Resource home, base URL and base path are read from and written to
 * SystemConfig properties on each call, so they follow the current configuration.
 */
package com.ixsatec.platform.ext.form.crawl;

import com.ixsatec.platform.runtime.conf.SystemConfig;

public class CrawlConfig {

	private static CrawlConfig	config;
	
	public static final int OVERRIDE = 0;
	public static final int CREATE= 1;
	public static final int KEEP = 2;

	/**
	 * Synchronized so concurrent first calls create a single instance.
	 */
	public synchronized static CrawlConfig getConfig() {
		if(config == null) {
			config = new CrawlConfig();
		}
		return config;
	}
	
	private int saveStrategy = KEEP;
	
	public int getSaveStrategy() {
		return saveStrategy;
	}

	public void setSaveStrategy(int saveStrategy) {
		this.saveStrategy = saveStrategy;
	}
	
	public String getResourceHome() {
		return SystemConfig.getInstance().getProperty("resource.home");
	}
	
	public void setResourceHome(String resourceHome) {
		SystemConfig.getInstance().setProperty("resource.home", resourceHome);
	}
	
	public String getBaseUrl() {
		return SystemConfig.getInstance().getProperty("crawl.baseUrl");
	}
	
	public String getBasePath() {
		return SystemConfig.getInstance().getProperty("resource.base");
	}
}
