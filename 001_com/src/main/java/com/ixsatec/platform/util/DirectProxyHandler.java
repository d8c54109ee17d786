/*
 * Proxy handler that accepts only proxy type 0 and answers every URL with one no-proxy entry. init
 * throws ProxyConfigException for any other type, which is why IgnoreLocalProxySelector resets the
 * type to 0 before falling back to this class.
 */
package com.ixsatec.platform.util;

import com.sun.deploy.net.proxy.BrowserProxyInfo;
import com.sun.deploy.net.proxy.ProxyConfigException;
import com.sun.deploy.net.proxy.ProxyHandler;
import com.sun.deploy.net.proxy.ProxyInfo;

import java.net.URL;

/**
 * The Direct handler implementation. Just returns DIRECT connections and
 * only supports the direct proxy type.
 */
final class DirectProxyHandler implements ProxyHandler {

	@Override
	public boolean isSupported(int proxyType) {
		if (proxyType == 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isProxyCacheSupported() {
		return true;
	}

	@Override
	public void init(BrowserProxyInfo bpi) throws ProxyConfigException {
		if (!isSupported(bpi.getType())) {
			throw new ProxyConfigException(
					"Unable to support proxy type: " + bpi.getType());
		}
	}

	@Override
	public ProxyInfo[] getProxyInfo(URL url) {
		// A ProxyInfo built from null reports no proxy in use, the same value
		// IgnoreLocalProxySelector uses as its fallback.
		return new ProxyInfo[] { new ProxyInfo(null) };
	}
}
