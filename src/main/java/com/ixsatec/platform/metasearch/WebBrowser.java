/*
 * Lazily creates one shared HtmlUnit client, routed through an optional authenticated proxy read
 * from SystemConfig, and hands the same instance to every caller; warmup runs one search to load
 * configuration early.
 */
package com.ixsatec.platform.metasearch;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.DefaultCredentialsProvider;
import com.gargoylesoftware.htmlunit.WebClient;
import com.ixsatec.platform.runtime.conf.SystemConfig;

public class WebBrowser {
	private static WebClient webClient = null;
	
	/**
	 * Each call goes through buildClient, so only the first call creates the client.
	 */
	public static synchronized WebClient getWebClient(){
		buildClient();
		return webClient;
	}
	
	private static synchronized void buildClient(){
		if (webClient == null){
			SystemConfig config = SystemConfig.getInstance();
			// A proxy client is built only when enableProxy is exactly "true" and the host is
			// non-blank; otherwise the null check below makes a direct client.
			if ("true".equals(config.getProperty("enableProxy"))){
				if (!config.getProperty("http.proxyHost").trim().equals("")){
					String host = config.getProperty("http.proxyHost");
					// A non-numeric port throws NumberFormatException here.
					int port = Integer.parseInt(config.getProperty("http.proxyPort"));
					webClient = new WebClient(BrowserVersion.FIREFOX_3, host, port);
					if (!config.getProperty("http.proxyUsername").trim().equals("")){
						DefaultCredentialsProvider credentialsProvider = (DefaultCredentialsProvider)webClient.getCredentialsProvider();
						credentialsProvider.addProxyCredentials(config.getProperty("http.proxyUsername"), config.getProperty("http.proxyPassword"));
					}
				}				
			}
			if (webClient == null){
				webClient = new WebClient(BrowserVersion.FIREFOX_3);
			}
			// These settings apply only once, at creation, to either client kind.
			webClient.setCssEnabled(false);
			webClient.setJavaScriptEnabled(false);
			webClient.setRedirectEnabled(true);
			webClient.setActiveXNative(false);
			webClient.setTimeout(5000);			
			webClient.setAppletEnabled(false);
		}
	}
	
	public static synchronized void warmup(){
		try{
			Runnable warmup = new Runnable(){

				@Override
				public void run() {
					try{
						MetaSearchConfig.getConfig();
						MetaSearch ms = new MetaSearch();
						ms.search("美女", 0);
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}				
			};
			// Calling run directly keeps the warmup search on the caller's thread, holding the
			// class lock throughout.
			warmup.run();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
