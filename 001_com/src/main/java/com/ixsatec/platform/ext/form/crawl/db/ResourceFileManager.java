/*
 * Builds a three-level directory path under the crawl base path, creates an empty file named after
 * the resource id there, and returns its path relative to the base with a leading slash, or null
 * on any failure.
 */
package com.ixsatec.platform.ext.form.crawl.db;

import com.ixsatec.platform.ext.form.crawl.CrawlConfig;
import com.ixsatec.platform.util.FileUtil;

import java.io.File;

/**
 * 资源文件管理器<br>
 * 为采集的资源创建存储路径
 */
public class ResourceFileManager {
	/**
	 * 为资源文件获取硬盘路径
	 */
	public synchronized static String getResourcePath(Long fileName) {
		try {
			String relativePath = createResourceDir(CrawlConfig.getConfig()
					.getBasePath())
					+ fileName;
			new File(CrawlConfig.getConfig().getBasePath() + "/" + relativePath)
					.createNewFile();
			return "/" + relativePath;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public synchronized static String createResourceDir(String basePath) {
		String level1 = FileUtil.createFolderDir(basePath);
		String level2 = FileUtil.createFolderDir(level1);
		String level3 = FileUtil.createFolderDir(level2);
		// Keeps only the last three path components, so a path ending in x/y/z gives x/y/z/; with
		// fewer than three components the negative index throws.
		level3 = FileUtil.createFileDir(level3);
		String[] parts = level3.split("/");
		String relativePath = "";
		for (int i = parts.length - 3; i < parts.length; i++) {
			relativePath += parts[i] + "/";
		}
		return relativePath;
	}
}
