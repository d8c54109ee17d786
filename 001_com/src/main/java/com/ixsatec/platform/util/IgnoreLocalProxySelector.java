/*
 * ProxySelector that sends local-network hosts direct and asks a Java deployment ProxyHandler
 * about every other URI. Each constructor call runs init, which reads the proxy settings and picks
 * the handler by type, falling back from auto to manual to direct when a handler refuses the
 * settings. The handler is static, so all instances and the static getProxyInfo share whichever
 * handler the last init chose. select turns the handler's ProxyInfo into one SOCKS, HTTP or
 * NO_PROXY entry and copies an HTTP choice into SystemConfig.
 */
package com.ixsatec.platform.util;

import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.sun.deploy.config.Config;
import com.sun.deploy.net.proxy.BrowserProxyConfig;
import com.sun.deploy.net.proxy.BrowserProxyInfo;
import com.sun.deploy.net.proxy.ProxyConfigException;
import com.sun.deploy.net.proxy.ProxyHandler;
import com.sun.deploy.net.proxy.ProxyInfo;
import com.sun.deploy.net.proxy.ProxyUnavailableException;
import com.sun.deploy.net.proxy.UserDefinedProxyConfig;
import com.sun.deploy.services.Service;
import com.sun.deploy.services.ServiceManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;

public class IgnoreLocalProxySelector extends ProxySelector {
	/**
	 * Kept only for the getter and setter; select never consults it.
	 */
	private ProxySelector systemDefault;

	/**
	 * Stays null until an init assigns it; while null, getProxyInfo throws for non-loopback hosts
	 * and select falls back to NO_PROXY through its Throwable catch.
	 */
	private static ProxyHandler handler = null;

	public IgnoreLocalProxySelector() {
		init();
	}

	public List<Proxy> select(URI uri) {
		List<Proxy> proxies = new ArrayList<Proxy>();
		try {
			// Site-local and loopback hosts bypass the handler; a failing check, including one
			// caused by a null uri, also yields a direct connection.
			if (PlatformUtil.isFromLocalNetwork(uri.getHost())) {
				proxies.add(Proxy.NO_PROXY);
				return proxies;
			}
		} catch (Exception ex) {
			proxies.add(Proxy.NO_PROXY);
			return proxies;
		}

		if (uri == null) {
			throw new IllegalArgumentException();
		}
		ArrayList proxyList = new ArrayList<Object>();
		Proxy proxy = Proxy.NO_PROXY;
		try {
			String scheme = uri.getScheme();
			boolean isSocketURI = scheme.equalsIgnoreCase("socket")
					|| scheme.equalsIgnoreCase("serversocket");
			URL url = null;
			if (isSocketURI) {
				url = new URI("http", uri.getUserInfo(), uri.getHost(),
						uri.getPort(), uri.getPath(), uri.getQuery(),
						uri.getFragment()).toURL();
			} else {
				url = uri.toURL();
			}

			final ProxyInfo pi = getProxyInfo(url);
			if (pi.isProxyUsed()) {
				// A PrivilegedActionException from the action is swallowed, leaving proxy as
				// NO_PROXY.
				try {
					proxy = (Proxy) AccessController
							.doPrivileged(new PrivilegedExceptionAction() {
								public Object run() throws IOException {
									// Socket connections get SOCKS or nothing, never an HTTP
									// proxy.
									if (isSocketURI) {
										if (pi.isSocksUsed()) {
											return new Proxy(Proxy.Type.SOCKS,
													new InetSocketAddress(pi
															.getSocksProxy(), pi
															.getSocksPort()));
										} else {
											return Proxy.NO_PROXY;
										}
									}
									// 没有HTTP代理而有socks代理时，使用socks代理
									if (pi.getProxy() == null
											&& pi.isSocksUsed()) {
										return new Proxy(Proxy.Type.SOCKS,
												new InetSocketAddress(pi
														.getSocksProxy(), pi
														.getSocksPort()));
									}
									return new Proxy(Proxy.Type.HTTP,
											new InetSocketAddress(pi.getProxy(),
													pi.getPort()));
								}
							});
				} catch (PrivilegedActionException pae) {
				}
			}
		} catch (URISyntaxException ue) {
			ue.printStackTrace();
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		} catch (Throwable e) {
			// Any failure, such as a null scheme or a null handler, is printed and the result
			// falls back to NO_PROXY.
			e.printStackTrace();
		}
		// 把选出的HTTP代理写回系统配置
		if (proxy.type() == Proxy.Type.HTTP) {
			SystemConfig.getInstance().setProperty("http.proxyHost",
					((InetSocketAddress) proxy.address()).getHostName());
			SystemConfig.getInstance().setProperty(
					"http.proxyPort",
					new StringBuilder(String
							.valueOf(((InetSocketAddress) proxy.address())
									.getPort())).toString());
		}
		proxyList.add(proxy);

		// Whenever select returns, the list holds exactly one proxy.
		return proxyList;
	}

	public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		// Failures are only printed; the chosen handler is not changed.
		ioe.printStackTrace();
	}

	public ProxySelector getSystemDefault() {
		return systemDefault;
	}

	public void setSystemDefault(ProxySelector systemDefault) {
		this.systemDefault = systemDefault;
	}

	protected void init() {
		try {
			Config.setProperty("deployment.proxy.type", "3");

			BrowserProxyInfo browserInfo;
			UserDefinedProxyConfig userProxyConfig = new UserDefinedProxyConfig();
			browserInfo = userProxyConfig.getBrowserProxyInfo();
			ServiceManager.setService(33024);
			Service service = ServiceManager.getService();
			// 配置为使用浏览器代理时，从当前服务获取代理配置
			if (browserInfo.getType() == 3) {
				BrowserProxyConfig browserConfig = service.getProxyConfig();
				browserInfo = browserConfig.getBrowserProxyInfo();
			}
			// Types 0 to 4 select the direct, manual, auto, browser and system handlers; any other
			// value throws IllegalStateException, which the outer catch prints, leaving handler as
			// it was.
			switch (browserInfo.getType()) {
			case 0:
				try {
					handler = new DirectProxyHandler();
					handler.init(browserInfo);
				} catch (ProxyConfigException pce) {
				}
				break;
			case 1:
				try {
					handler = new ManualProxyHandler();
					handler.init(browserInfo);
				} catch (ProxyConfigException pce) {
					try {
						// we already know Manual not available try direct
						browserInfo.setType(0);
						handler = new DirectProxyHandler();
						handler.init(browserInfo);
					} catch (ProxyConfigException pce1) {
					}
				}
				break;
			case 2:
				try {
					ProxyHandler pHandler = service.getAutoProxyHandler();
					if (pHandler != null) {
						handler = pHandler;
					} else {
						throw new ProxyConfigException("Unable to obtain auto proxy handler.");
					}
					handler.init(browserInfo);
				} catch (ProxyConfigException pce) {
					try {
						// we already know Auto not available try manual
						browserInfo.setType(1);
						handler = new ManualProxyHandler();
						handler.init(browserInfo);
					} catch (ProxyConfigException pce1) {
						try {
							// we already know Manual not available try direct
							browserInfo.setType(0);
							handler = new DirectProxyHandler();
							handler.init(browserInfo);
						} catch (ProxyConfigException pce2) {
						}
					}
				}
				break;
			case 3:
				try {
					ProxyHandler pHandler = service.getBrowserProxyHandler();
					if (pHandler != null) {
						handler = pHandler;
					} else {
						throw new ProxyConfigException("Unable to obtain browser proxy handler.");
					}
					// No fallback here: if init fails after assignment the service handler stays
					// in place, and if none was available handler keeps its earlier value.
					handler.init(browserInfo);
				} catch (ProxyConfigException pce) {
				}
				break;
			case 4:
				try {
					ProxyHandler pHandler = service.getSystemProxyHandler();
					if (pHandler != null) {
						handler = pHandler;
					} else {
						throw new ProxyConfigException("Unable to obtain browser proxy handler.");
					}
					handler.init(browserInfo);
				} catch (ProxyConfigException pce) {
				}
				break;
			default:
				throw new IllegalStateException("DynamicProxyManager: Invalid Proxy Type");
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * We need to return proxy info based on dynamically evaluated proxy
	 * handler.
	 */
	public static synchronized ProxyInfo getProxyInfo(URL url) {
		StringBuffer keyBuffer = new StringBuffer();
		keyBuffer.append(url.getProtocol());
		keyBuffer.append(url.getHost());
		keyBuffer.append(url.getPort());
		keyBuffer.toString();
		ProxyInfo pInfo = null;
		if (pInfo == null) {
			try {
				if (!url.getHost().equals("127.0.0.1")
						&& !url.getHost().equals("localhost")) {
					ProxyInfo[] retProxyArray = handler.getProxyInfo(url);
					pInfo = retProxyArray[0];
				}
				if (pInfo == null) {
					pInfo = new ProxyInfo(null);
				}
			} catch (ProxyUnavailableException pue) {
				pInfo = new ProxyInfo(null);
			}
		}
		return pInfo;

	}
}
