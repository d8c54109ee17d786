/*
 * Static helpers for the server's network identity, outbound connectivity and proxy settings. The
 * local address is found once, cached in localAddr and reused by the localhost and host-name
 * checks. testInternetConnection probes a check script on the configured domain server and records
 * the failure kind in statusCode, which calls without retry read back. setProxy copies proxy
 * settings from SystemConfig into JVM-wide system properties and the default Authenticator.
 */
package com.ixsatec.platform.util;

import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.PasswordAuthentication;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class PlatformUtil {	
	/**
	 * Zero unless the last probe threw; -1 to -5 name the failure kind set in
	 * testInternetConnection.
	 */
	private static int statusCode = 0;
	private static String localAddr = null;	
	
	private static synchronized void init(){
		try{
			// Rechecked under the lock because getLocalAddr tests for null without it, so two
			// first callers resolve the address once.
			if(PlatformUtil.localAddr!=null){
				return;
			}
			// When the machine name resolves to loopback there is no useful interface address, so
			// localhost is cached.
			if(!InetAddress.getLocalHost().isLoopbackAddress()){
				PlatformUtil.localAddr = localAddr();
			}else{
				PlatformUtil.localAddr = "localhost";
			}	
		}catch(Exception e){
			PlatformUtil.localAddr = "localhost";
			e.printStackTrace();
		}
	}

	private static String localAddr() {
		Enumeration<NetworkInterface> nics = null;
		try{
			nics = NetworkInterface.getNetworkInterfaces();
			while(nics.hasMoreElements()){
				NetworkInterface nic = nics.nextElement();
				if(nic.isUp()){
					Enumeration<InetAddress> ias = nic.getInetAddresses();
					while(ias.hasMoreElements()){
						InetAddress addr = ias.nextElement();
						if(addr.isSiteLocalAddress()){
			                return addr.getHostAddress();
			            }
					}
				}
			}
		}catch(Exception ex){
			// do nothing.
		}	
		return "localhost";
	}

	public static String getLocalAddr(){
		if(PlatformUtil.localAddr==null){
			init();
		}
		return PlatformUtil.localAddr;
	}
	
	public static synchronized void refreshLocalAddr(){
		PlatformUtil.localAddr = null;
		// A manual address from configuration makes the following init keep it; when that key is
		// unset the address is rediscovered from the interfaces.
		PlatformUtil.localAddr = SystemConfig.getInstance().getProperty("localAddrByHand");
		init();		 
	}
	
	public static boolean isFromLocalhost(String addr){
		try{
			if(addr==null) return false;
			InetAddress ia = InetAddress.getByName(addr);
			// The match against the cached address is a plain string comparison, so a host name
			// does not match even if it resolves to that address.
			return ia.isLoopbackAddress()||addr.equals(PlatformUtil.getLocalAddr());		
		}catch(UnknownHostException e){
			return false;
		}
	}

	public static void setTimeoutSpan() {
		long span = 1000;
		long start = System.currentTimeMillis();
		boolean connected = testInternetConnection(true);
		long end =System.currentTimeMillis();
		if(end-start>span) {
			if(connected)span = end-start;
		}
	}
	
	public static boolean isFromLocalNetwork(String addr){
		try{
			InetAddress ia = InetAddress.getByName(addr);
			return ia.isSiteLocalAddress()|| isFromLocalhost(addr);
		}catch(UnknownHostException e){
			return false;
		}
	}
	
	public static String getOnlineJSUrl(){
		String context = "check";
		return "http://" + SystemConfig.getInstance().getProperty("domainServer") + "/" + context + "/isonline.js";
	}

	public static synchronized boolean testInternetConnection(boolean retry){
		// Without retry no network call is made; the result only reflects the status left by the
		// last probe.
		if(!retry){
			return PlatformUtil.statusCode==0;
		}
		InputStream is = null;
		try{
			// Reset first so a success leaves zero; an empty body returns false yet still leaves
			// zero.
			PlatformUtil.statusCode = 0;
			URL url = new URL(getOnlineJSUrl());
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(1000);
			con.setReadTimeout(3000);
			is = con.getInputStream();
			boolean connected = is.read()>-1;
			return connected;
		}catch(java.lang.Exception e){
			e.printStackTrace();
			if(e instanceof SocketTimeoutException){
				PlatformUtil.statusCode = -1;
			}else if(String.valueOf(e.getMessage()).indexOf("Connection reset")>-1){
				PlatformUtil.statusCode = -2;
			}else if(String.valueOf(e.getMessage()).indexOf("Connection refused")>-1 || String.valueOf(e.getMessage()).indexOf("Permission denied")>-1){
				PlatformUtil.statusCode = -3;
			}else if(String.valueOf(e.getMessage()).indexOf("java.net.UnknownHostException")>-1){
				PlatformUtil.statusCode = -4;
			}else{
				PlatformUtil.statusCode = -5;
			}
			return false;
		}finally{			
			closeStream(is);
		}
	}
	
	/**
	 * Same probe as testInternetConnection against any URL, with a 1 second connect and 3 second
	 * read timeout, but it leaves statusCode untouched.
	 */
	public static boolean testConnection(final String urlString){
		InputStream is = null;
		try{
			URL url = new URL(urlString);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(1000);
			con.setReadTimeout(3000);
			is = con.getInputStream();
			boolean connected = is.read()>-1;
			return connected;
		}catch(java.lang.Exception e){
			e.printStackTrace();
			return false;
		}finally{		
			closeStream(is);
		}
	}
	
	public static int getStatusCode(){
		return PlatformUtil.statusCode;
	}
	
	public static void testProxy(){
		InputStream is = null;
		try{
			// Reloads configuration and applies proxy settings before probing, so a just-saved
			// proxy is tested; failures are rethrown to tell the caller why.
			SystemConfig.getInstance().reload();
			setProxy();	
			URL url = new URL("http://" + SystemConfig.getInstance().getProperty("domainServer") + "/check/isonline.js");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(1000);
			con.setReadTimeout(3000);
			is = con.getInputStream();
			is.read();
		}catch(java.lang.Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}finally{		
			closeStream(is);
		}
	}

	public static void setProxy(){
		try{
			SystemConfig config = SystemConfig.getInstance();
			// Only the exact string "true" enables the proxy; anything else, including an unset
			// key, clears the proxy properties.
			if("true".equals(config.getProperty("enableProxy"))){
				System.setProperty("http.proxyHost", config.getProperty("http.proxyHost"));
				System.setProperty("http.proxyPort", config.getProperty("http.proxyPort"));
				System.setProperty("https.proxyHost", config.getProperty("https.proxyHost"));
				System.setProperty("https.proxyPort", config.getProperty("https.proxyPort"));
				System.setProperty("socksProxyHost", config.getProperty("socksProxyHost"));
				System.setProperty("socksProxyPort", config.getProperty("socksProxyPort"));
				
				boolean hasUserName = false;
				System.setProperty("http.nonProxyHosts" ,"localhost|127.0.0.1|10.*.*.*|192.168.*.*|169.254.*.*");	
				// The three credential blocks run in order and all write the http.proxyUser keys,
				// so when several are filled the https pair wins. Each username key must be set,
				// since trim on an unset one throws and the catch below ends the method with
				// earlier properties left in place.
				if(!config.getProperty("socksProxyUsername").trim().equals("")){
					System.setProperty("http.proxyUser", config.getProperty("socksProxyUsername"));
					System.setProperty("http.proxyPassword", config.getProperty("socksProxyPassword"));
					Authenticator.setDefault(new ProxyAuth(config.getProperty("socksProxyUsername"), config.getProperty("socksProxyPassword")));
					hasUserName = true;
				}
				if(!config.getProperty("http.proxyUsername").trim().equals("")){
					System.setProperty("http.proxyUser", config.getProperty("http.proxyUsername"));
					System.setProperty("http.proxyPassword", config.getProperty("http.proxyPassword"));
					Authenticator.setDefault(new ProxyAuth(config.getProperty("http.proxyUsername"), config.getProperty("http.proxyPassword")));
					hasUserName = true;
				}

				if(!config.getProperty("https.proxyUsername").trim().equals("")){
					System.setProperty("http.proxyUser", config.getProperty("https.proxyUsername"));
					System.setProperty("http.proxyPassword", config.getProperty("https.proxyPassword"));
					Authenticator.setDefault(new ProxyAuth(config.getProperty("https.proxyUsername"), config.getProperty("https.proxyPassword")));
					hasUserName = true;
				}

				if(!hasUserName){
					clearUserInfo();
				}
			}else{
				Properties props = System.getProperties();
				props.remove("http.proxyHost");
				props.remove("http.proxyPort");
				props.remove("http.proxyUser");
				props.remove("http.proxyPassword");
				
				props.remove("https.proxyHost");
				props.remove("https.proxyPort");
				props.remove("https.proxyUser");
				props.remove("https.proxyPassword");
				
				props.remove("socksProxyHost");
				props.remove("socksProxyPort");

				System.setProperties(props);
				// An authenticator with empty credentials replaces any earlier ProxyAuth.
				Authenticator.setDefault(new ProxyAuth("", ""));
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	private static void clearUserInfo(){
		Properties props = System.getProperties();
		props.remove("http.proxyUser");
		props.remove("http.proxyPassword");
		System.setProperties(props);
		Authenticator.setDefault(new ProxyAuth("", ""));	
	}
	
	private static final class ProxyAuth extends Authenticator {
		private PasswordAuthentication auth;
		
		private ProxyAuth(String user, String pass) {
			auth = new PasswordAuthentication(user, pass.toCharArray());
		}
		
		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			// Answers only proxy or SOCKS5 challenges; returning null for other requestors leaves
			// server logins unanswered.
			return getRequestorType() == RequestorType.PROXY || "SOCKS5".equals(getRequestingProtocol()) ? auth : null;
		}
	}
	
	/**
	 * OEM builds always use the fixed path; otherwise the session's JSLOCATION attribute overrides
	 * it when present.
	 */
	public static String getJSLocation(HttpSession session){
		if(OEMUtil.isOEM()){
			return "/magicflu";
		}
		Object location = null;		
		if((location = session.getAttribute("JSLOCATION"))==null){			
			return "/magicflu";
		}else{
			return location.toString();
		}
	}
	
	/**
	 * Close failures are printed and swallowed so the finally blocks that call this cannot mask
	 * the probe's result.
	 */
	protected static void closeStream(InputStream is) {
		try {
			if(is!=null) is.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}	
	
	/**
	 * Resolution order: in the enterprise edition a forwarded host wins, returned as is when
	 * enableCustomHost is "true" or else replaced by the configured domain name on a fixed suffix;
	 * then a null request gives the local address, a loopback client gives localhost, and
	 * otherwise the Host header is used.
	 */
	public static String getMagicfluServerName(HttpServletRequest request){	
		String xforward = getXForwardHeader(request);
		if(xforward!=null && SystemConfig.getInstance().isEnterpriseEdition()){
			if("true".equals(SystemConfig.getInstance().getProperty("enableCustomHost"))){
				return xforward;
			}else{
				return SystemConfig.getInstance().getProperty("domainName") + ".com.platform-host.example"+getLocalPort();
			}
		}
		if(request == null){
			return PlatformUtil.getLocalAddr()+getLocalPort();
		}
		String raddr = request.getRemoteAddr();
		try{
			InetAddress ia = InetAddress.getByName(raddr);
			if(ia.isLoopbackAddress()){
				return "localhost"+getLocalPort();
			}
		}catch(Exception ex){		
		}	  
		String host = request.getHeader("Host");
		if(host != null){
			return host;
		}else{
		    return PlatformUtil.getLocalAddr()+getLocalPort();
		}
	}
	
	/**
	 * Returns the last X-Forwarded-Host value, so with headers a then b it gives b; with no
	 * header, or a null request, the resulting exception gives null.
	 */
	public static String getXForwardHeader(HttpServletRequest request){	
		try{			
			Enumeration headers = request.getHeaders("X-Forwarded-Host");
			Object header = null;
			while(headers.hasMoreElements()){
				header = headers.nextElement();
			}
			return header.toString();
		}catch(Exception e){
			return null;
		}
	}
	
	public static String getCASLoginUrl(){
		SystemConfig config = SystemConfig.getInstance();
		String context = "auth";
		String casLogin = "http://" + config.getProperty("domainServer") + "/" + context + "/login";
		return casLogin;
	}
	
	public static String getCASLogoutUrl(HttpServletRequest request){
		try{
			SystemConfig.getInstance();
			String context = "auth";
			// The return URL is URL-encoded as UTF-8 so its slashes and colon survive as one query
			// parameter; any failure yields null.
			String casLogout =  "http://" + SystemConfig.getInstance().getProperty("domainServer") + "/" + context + "/logout?url=" 
						+ URLEncoder.encode("http://" + getMagicfluServerName(request) + "/magicflu", "UTF-8");
			return casLogout;
		}catch(Exception ex){
			return null;
		}
	}
	
	public static String getCASValidateUrl(){
		SystemConfig config = SystemConfig.getInstance();
		String context = "auth";
		String casValidate = "http://" + config.getProperty("domainServer") + "/" + context + "/serviceValidate";
		return casValidate;
	}
	
	public static String getLocalPort(){
		String port = SystemConfig.getInstance().getProperty("localPort");
		// Port 80 is omitted: "80" gives "", "8080" gives ":8080", and an unset key gives ":null".
		port = "80".equals(port)?"":":"+port;
		return port;		
	}
}
