package com.ixsatec.platform.runtime.conf;

import com.ixsatec.platform.util.CloseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 系统配置
 * 配置文件system.config位于classpath的根目录（WEB-INF/classes）。属性值中的${name}
 * 在读取时替换为同名的系统属性（如启动时设置的数据目录）。
 */
public class SystemConfig {

	public static String tomcatHome; //Web应用的根目录，以分隔符结尾

	public static boolean isShuttingdown = false;

	private static SystemConfig instance;

	private static final Pattern VAR = Pattern.compile("\\$\\{([^}]+)\\}");

	private Properties props = new Properties();

	private String configFilePath;

	private SystemConfig() {
		try {
			URL url = SystemConfig.class.getClassLoader().getResource("system.config");
			configFilePath = new File(url.toURI()).getAbsolutePath();
		} catch (Exception ex) {
			throw new RuntimeException("找不到配置文件system.config", ex);
		}
		reload();
	}

	public static synchronized SystemConfig getInstance() {
		if (instance == null)
			instance = new SystemConfig();
		return instance;
	}

	/**
	 * 系统的缺省语言，如zh-CN
	 */
	public static String getLocale() {
		String locale = getInstance().getProperty("locale");
		return locale == null || locale.trim().length() == 0 ? "zh-CN" : locale;
	}

	public String getProperty(String key) {
		String value = props.getProperty(key);
		if (value == null)
			return null;
		Matcher m = VAR.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String var = System.getProperty(m.group(1), "");
			m.appendReplacement(sb, Matcher.quoteReplacement(var));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public synchronized void setProperty(String key, String value) {
		props.setProperty(key, value == null ? "" : value);
	}

	public synchronized void addProperty(String key, String value) {
		setProperty(key, value);
	}

	public synchronized void save() {
		OutputStream os = null;
		try {
			os = new FileOutputStream(configFilePath);
			props.store(os, null);
		} catch (Exception ex) {
			throw new RuntimeException("保存配置文件出错", ex);
		} finally {
			CloseHelper.closeOutputStream(os);
		}
	}

	public synchronized void reload() {
		InputStream is = null;
		try {
			is = new FileInputStream(configFilePath);
			Properties p = new Properties();
			p.load(is);
			props = p;
		} catch (Exception ex) {
			throw new RuntimeException("读取配置文件出错", ex);
		} finally {
			CloseHelper.closeInputStream(is);
		}
	}

	public String getConfigFilePath() {
		return configFilePath;
	}

	public boolean isDebug() {
		return "true".equals(getProperty("debug"));
	}

	/**
	 * 企业版（含数据中心版）
	 */
	public boolean isEnterpriseEdition() {
		String productId = getProperty("productId");
		return "MFENTS".equals(productId) || "MFDC".equals(productId);
	}

	public boolean isProfessionalEdition() {
		return "MFPRO".equals(getProperty("productId"));
	}

	/**
	 * 应用商店版
	 */
	public boolean isMVMEdition() {
		return "MVM".equals(getProperty("productId"));
	}
}
