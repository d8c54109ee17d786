package com.ixsatec.platform.runtime.client;

import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.service.RESTCaller;
import com.ixsatec.platform.util.PlatformUtil;

import java.net.URLEncoder;

/**
 * 向厂商的域名服务登记本实例（企业ID、地址和端口），以便通过域名访问
 */
public class ServiceClient {

	public static void registerInst(String companyId, String localPort, boolean rebind) {
		call("/mfservice/service/instance?companyId=" + encode(companyId) + "&localAddr="
				+ encode(PlatformUtil.getLocalAddr()) + "&localPort=" + encode(localPort) + "&rebind=" + rebind);
	}

	public static void updateLocalInfo(String localIP, String localPort, String domainName, boolean rebind) {
		call("/mfservice/service/instance?domainName=" + encode(domainName) + "&localAddr=" + encode(localIP)
				+ "&localPort=" + encode(localPort) + "&rebind=" + rebind);
	}

	private static void call(String path) {
		try {
			RESTCaller.get("http://" + SystemConfig.getInstance().getProperty("domainServer") + path);
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug())
				ex.printStackTrace();
		}
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (Exception ex) {
			return "";
		}
	}
}
