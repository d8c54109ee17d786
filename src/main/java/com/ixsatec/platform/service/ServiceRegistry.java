package com.ixsatec.platform.service;

import java.util.Set;
import java.util.TreeSet;

/**
 * 已安装（已购买）的服务插件，以服务ID标识，
 * 如0e402c8b-2fbc-4550-af3a-469fcd4008e9（定向采集库）、2df0a02f-e237-475b-81d5-951d6b4879e6（网页快照）。
 * 由ServiceStateChecker按厂商服务的购买记录刷新。
 */
public class ServiceRegistry {

	private static final ServiceRegistry instance = new ServiceRegistry();

	private Set<String> installed = new TreeSet<String>();

	public static ServiceRegistry getInstance() {
		return instance;
	}

	/**
	 * 服务的使用状态
	 */
	public class ServiceInfo {
		private String id;

		ServiceInfo(String id) {
			this.id = id;
		}

		public boolean cantUse() {
			return !isServiceInstalled(id);
		}
	}

	public ServiceInfo getService(String serviceId) {
		return new ServiceInfo(serviceId);
	}

	public synchronized boolean isServiceInstalled(String serviceId) {
		return installed.contains(serviceId);
	}

	/**
	 * 已安装服务的列表（逗号分隔），写入备份的&lt;plugins&gt;中
	 */
	public synchronized String listServices() {
		StringBuilder sb = new StringBuilder();
		for (String id : installed)
			sb.append(sb.length() == 0 ? "" : ",").append(id);
		return sb.toString();
	}

	public String installedServices() {
		return listServices();
	}

	/**
	 * 服务列表（listServices的结果）中是否有该服务
	 */
	public boolean findService(String serviceId, String services) {
		if (services == null)
			return false;
		for (String id : services.split(",")) {
			if (id.trim().equals(serviceId))
				return true;
		}
		return false;
	}

	synchronized void setInstalled(Set<String> serviceIds) {
		installed = new TreeSet<String>(serviceIds);
	}
}
