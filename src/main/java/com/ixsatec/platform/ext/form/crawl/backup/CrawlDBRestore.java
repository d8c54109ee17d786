/*
 * Restores crawl data from a backup in two steps. First, extract copies the next two entries of a
 * backup zip stream into two randomly named files under temp.path. Later, restore unzips those
 * files into resource.base and resource.home. The temp paths are kept only in fields, so extract
 * must run on the same instance before restore. Both steps are gated by ServiceRegistry checks
 * against the plugins string. Restore deletes both temp files in finally, even when it skips or
 * fails.
 */
package com.ixsatec.platform.ext.form.crawl.backup;

import com.ixsatec.platform.ext.backup.BackupProgress;
import com.ixsatec.platform.ext.exchange.Logger;
import com.ixsatec.platform.ext.form.content.FormContentOperator;
import com.ixsatec.platform.ext.form.crawl.db.CrawlDBOperations;
import com.ixsatec.platform.metasearch.FavoritePageOperations;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.service.ServiceRegistry;
import com.ixsatec.platform.util.CloseHelper;
import com.ixsatec.platform.util.UnZip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.UUID;
import java.util.zip.ZipInputStream;

public class CrawlDBRestore {

	private String resourcefile = null;
	private String indexfile = null;
	/**
	 * Passed to every ServiceRegistry.findService check, so the caller must set it before extract
	 * or restore.
	 */
	private String plugins;

	public String getPlugins() {
		return plugins;
	}

	public void setPlugins(String plugins) {
		this.plugins = plugins;
	}

	public void restore(BackupProgress progress, Logger logger) {
		try {
			// The file-exists check catches the case where extract returned early and wrote
			// nothing; the finally block still deletes both paths.
			if(!ServiceRegistry.getInstance().findService("0e402c8b-2fbc-4550-af3a-469fcd4008e9", plugins) || !new File(resourcefile).exists()){ // 未读出资源文件时跳过
				return;
			}
			// 关闭文件检索资源空间
			FormContentOperator.getInst().reset();

			// 关闭页面目录库
			FavoritePageOperations.getInst().reset();

			// The content operator, favorite page store and crawl DB are all released before the
			// archives are unzipped over their directories.
			CrawlDBOperations.getOperations().shutdown();

			String resourcepath = SystemConfig.getInstance().getProperty("resource.base");
			String indexpath =  SystemConfig.getInstance().getProperty("resource.home");

			UnZip unzip = new UnZip();
			progress.setStatus("开始还原网页快照资源数据");
			logger.log("开始还原网页快照资源数据", 0);
			// The first archive goes to resource.base and the second to resource.home, matching
			// the entry order that extract wrote.
			unzip.unZip(resourcefile, resourcepath);
			unzip.unZip(indexfile, indexpath);
			progress.setStatus("完成还原网页快照资源数据");
			logger.log("网页还原快照资源数据", 0);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		} finally {
			new File(resourcefile).delete();
			new File(indexfile).delete();
		}
	}

	public void extract(ZipInputStream zis, BackupProgress progress, Logger logger) {
		// New paths are assigned on every call, even when the entries are skipped, so restore
		// relies on file existence rather than null to detect a skip.
		resourcefile = SystemConfig.getInstance().getProperty("temp.path")+"/"+UUID.randomUUID().toString();
		indexfile = SystemConfig.getInstance().getProperty("temp.path")+"/"+UUID.randomUUID().toString();
		try {
			if(!ServiceRegistry.getInstance().findService("2df0a02f-e237-475b-81d5-951d6b4879e6", plugins)){
				return;
			}
			// When the service is found but not installed, both entries are still opened and
			// closed so the stream stays aligned for the next section.
			if(ServiceRegistry.getInstance().isServiceInstalled("2df0a02f-e237-475b-81d5-951d6b4879e6")){
				progress.setStatus("开始读取网页快照资源文件");
				logger.log("开始读取网页快照资源文件", 0);
				zis.getNextEntry();
				writeFile(zis, resourcefile);
				zis.closeEntry();
				zis.getNextEntry();
				writeFile(zis, indexfile);
				zis.closeEntry();
				progress.setStatus("完成读取网页快照资源文件");
				logger.log("完成读取网页快照资源文件", 0);
			}else{
				// 未安装服务时跳过两个条目
				zis.getNextEntry();
				zis.closeEntry();
				zis.getNextEntry();
				zis.closeEntry();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Copies until read returns -1, which on a ZipInputStream is the end of the current entry; on
	 * failure the partial file is closed through CloseHelper, deleted and the error rethrown.
	 */
	protected void writeFile(InputStream is, String path) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			byte[] data = new byte[8192];
			int len = -1;
			while ((len = is.read(data, 0, 8192)) > -1) {
				fos.write(data, 0, len);
			}
			fos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			CloseHelper.closeOutputStream(fos);
			new File(path).delete();
			throw new RuntimeException(ex);
		}
	}
}
