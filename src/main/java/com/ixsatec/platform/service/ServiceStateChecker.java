package com.ixsatec.platform.service;

import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

/**
 * 向厂商服务查询本实例已购买的服务，刷新ServiceRegistry
 */
public class ServiceStateChecker {

	public static void init() {
		ServiceRegistry.getInstance().setInstalled(new HashSet<String>());
	}

	public static void checkAll() {
		try {
			String companyId = SystemConfig.getInstance().getProperty("companyId");
			String result = RESTCaller.get("http://" + SystemConfig.getInstance().getProperty("domainServer")
					+ "/mfservice/service/services?companyId=" + URLEncoder.encode(companyId == null ? "" : companyId, "UTF-8"));
			Set<String> ids = new HashSet<String>();
			for (String line : result.split("\\s+")) {
				if (line.trim().length() > 0)
					ids.add(line.trim());
			}
			ServiceRegistry.getInstance().setInstalled(ids);
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug())
				ex.printStackTrace();
		}
	}
}
