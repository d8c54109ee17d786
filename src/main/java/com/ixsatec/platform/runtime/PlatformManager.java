package com.ixsatec.platform.runtime;

import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.File;

/**
 * 许可证管理
 * 许可证文件license与system.config位于同一目录，由厂商签名。本程序不带厂商的验证公钥，
 * 因此任何许可证都不能通过验证：没有有效许可证时平台处于未授权状态，各版本的限制保持有效。
 */
public class PlatformManager {

	public static final int INVALID_NONE = 0; //许可证有效
	public static final int INVALID_NOLICENSE = 1; //没有许可证
	public static final int INVALID_TAMPERED = 2; //许可证不能通过验证
	public static final int INVALID_WRONGMACHINE = 3; //许可证不属于本机

	private static int invalidCause = INVALID_NOLICENSE;
	private static long keyDate = 0;
	private static long total = 0;

	/**
	 * 启动时读取许可证
	 */
	public static synchronized void startup(String companyId) {
		read(companyId);
	}

	public static synchronized void stop() {
		invalidCause = INVALID_NOLICENSE;
		keyDate = 0;
		total = 0;
	}

	/**
	 * 读取并验证许可证文件
	 */
	public static synchronized void read(String companyId) {
		stop();
		String path = licensePath();
		if (!new File(path).exists())
			return;
		try {
			checkIntegrity(path);
			invalidCause = INVALID_NONE;
		} catch (Exception ex) {
			invalidCause = INVALID_TAMPERED;
		}
	}

	/**
	 * 验证许可证的签名，不能通过时抛出异常
	 */
	public static void checkIntegrity(String licensePath) {
		if (!new File(licensePath).exists())
			throw new RuntimeException("许可证不存在");
		throw new RuntimeException("无法验证许可证的签名");
	}

	/**
	 * 许可证是否为手工生成（离线授权）
	 */
	public static boolean isGenerateByHand() {
		return false;
	}

	public static int getInvalidCause() {
		return invalidCause;
	}

	/**
	 * 许可证的签发时间（毫秒），没有时为0
	 */
	public static long getKeyDate() {
		return keyDate;
	}

	/**
	 * 许可证的有效时长（小时）
	 */
	public static long total() {
		return total;
	}

	private static String licensePath() {
		return new File(SystemConfig.getInstance().getConfigFilePath()).getParent() + File.separator + "license";
	}
}
