package com.ixsatec.platform.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * 本机信息
 */
public class SystemInfo {

	// 虚拟网卡的名字前缀，不参与机器码计算
	private static final String[] VIRTUAL_PREFIXES = { "docker", "veth", "virbr", "br-", "vmnet", "vboxnet", "tun", "tap",
			"utun", "awdl", "llw", "lo" };

	private static String machineCode;

	/**
	 * 机器码：本机物理网卡MAC地址（排序后）的摘要，取不到网卡时用主机名，形如 XXXX-XXXX-XXXX-XXXX
	 */
	public static synchronized String getMachineCode() {
		if (machineCode == null) {
			List<String> ids = macAddresses();
			if (ids.isEmpty()) {
				ids.add(hostName());
			}
			StringBuilder sb = new StringBuilder();
			for (String id : ids) {
				sb.append(id).append(';');
			}
			machineCode = format(md5(sb.toString()));
		}
		return machineCode;
	}

	private static List<String> macAddresses() {
		List<String> macs = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				if (ni.isLoopback() || ni.isVirtual() || ni.isPointToPoint() || isVirtualName(ni.getName())) {
					continue;
				}
				byte[] mac = ni.getHardwareAddress();
				if (mac == null || mac.length != 6 || isZero(mac)) {
					continue;
				}
				String hex = hex(mac);
				if (!macs.contains(hex)) {
					macs.add(hex);
				}
			}
		} catch (Exception ex) {
		}
		Collections.sort(macs);
		return macs;
	}

	private static boolean isVirtualName(String name) {
		String n = name == null ? "" : name.toLowerCase();
		for (String prefix : VIRTUAL_PREFIXES) {
			if (n.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isZero(byte[] mac) {
		for (byte b : mac) {
			if (b != 0) {
				return false;
			}
		}
		return true;
	}

	private static String hostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception ex) {
			String name = System.getenv("COMPUTERNAME");
			if (name == null) {
				name = System.getenv("HOSTNAME");
			}
			return name == null ? "localhost" : name;
		}
	}

	private static byte[] md5(String s) {
		try {
			return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	private static String format(byte[] digest) {
		String hex = hex(digest).substring(0, 16);
		return hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16);
	}
}
