package com.ixsatec.platform.server.enterprise;

import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.util.Date;

/**
 * 记录运行环境的配置（操作系统、Java、数据库、版本）
 */
public class UsageRecording {

	public static void recording() {
		try {
			SystemConfig config = SystemConfig.getInstance();
			System.out.println(new Date() + " ### Environment: " + System.getProperty("os.name") + " "
					+ System.getProperty("os.version") + ", Java " + System.getProperty("java.version") + ", "
					+ config.getProperty("databaseType") + ", " + config.getProperty("version")
					+ (config.getProperty("productId") == null || config.getProperty("productId").length() == 0 ? ""
							: " " + config.getProperty("productId")));
		} catch (Exception ex) {
		}
	}
}
