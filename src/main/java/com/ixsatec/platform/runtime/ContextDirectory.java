package com.ixsatec.platform.runtime;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * 企业级对象类型的上下文目录
 * 每种类型对应一个装配其上下文的Groovy脚本（相对于groovy.scripts.path）。
 */
public class ContextDirectory {

	private static final Map<String, String> directories = new HashMap<String, String>();

	static {
		add("Form", "ext/form");
		add("Record", "ext/form");
		add("Storage", "ext/form/storage");
		add("User", "user");
		add("Workspace", "workspace");
		add("SpaceUser", "workspace/user");
		add("BackupFile", "ext/backup");
		add("Website", "ext/website");
		add("Tool", "ext/tool");
		add("WpConfig", "ext/config/wpconfig");
		add("CustomFilter", "ext/preference");
		add("App", "ext/app");
		add("MFDSig", "ext/exchange/mfdsig");
		add("Authority", "model/security");
		add("ItemAcl", "model/security");
		add("ItemTypeAcl", "model/security");
		add("ItemAction", "model/security");
		add("ItemActionGroup", "model/security");
		add("ActionMapping", "model/security");
	}

	private static void add(String type, String pkg) {
		directories.put(type, "com/ixsatec/platform/" + pkg + "/"
				+ Character.toLowerCase(type.charAt(0)) + type.substring(1) + "ContextBuilder.groovy");
	}

	/**
	 * 获取类型的上下文装配脚本
	 */
	public static String getDirectory(String type) {
		String dir = directories.get(type);
		if (dir == null)
			throw new IllegalArgumentException("未知的对象类型：" + type);
		return dir;
	}

	public static Collection<String> getDirectories() {
		return directories.values();
	}
}
