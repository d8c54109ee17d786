/*
 * Restores crawl data from two 7z archives whose paths are set through the setters. The resource
 * archive is extracted into the parent of resource.base. The index archive is extracted into a
 * random temp directory, and its crawl subfolder replaces resource.home. The current index
 * directory is first moved into that temp directory and is moved back if copying fails. Both
 * archive files and the temp directory are deleted in finally, whatever the outcome.
 */
package com.ixsatec.platform.ext.form.crawl.backup;

import com.ixsatec.platform.ext.backup.BackupProgress;
import com.ixsatec.platform.ext.backup.Z7RestoreTask;
import com.ixsatec.platform.ext.exchange.Logger;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class Z7CrawlDBRestore {

	private String resourcefile = null;
	private String indexfile = null;

	public String getResourcefile() {
		return resourcefile;
	}

	public void setResourcefile(String resourcefile) {
		this.resourcefile = resourcefile;
	}

	public String getIndexfile() {
		return indexfile;
	}

	public void setIndexfile(String indexfile) {
		this.indexfile = indexfile;
	}

	public void restore(BackupProgress progress, Logger logger) {
		String tempDir = UUID.randomUUID().toString();
		tempDir = SystemConfig.getInstance().getProperty("temp.path")+"/"+tempDir;
		try {
			String resourcepath = SystemConfig.getInstance().getProperty("resource.base");
			String indexpath =  SystemConfig.getInstance().getProperty("resource.home");

			
			progress.setStatus("开始还原网页快照资源数据");
			logger.log("开始还原网页快照资源数据", 0);
			Z7RestoreTask.z7extract(resourcefile, new File(resourcepath).getParentFile().getAbsolutePath());
			Z7RestoreTask.z7extract(indexfile, tempDir);
			
			// 先确认解出了索引目录，原索引目录移到临时目录，复制失败时移回
			File srcDir = new File(tempDir+"/crawl");
			// Checking before resource.home is touched means an index archive without a crawl
			// folder leaves the current index in place.
			if (!srcDir.isDirectory()) {
				throw new FileNotFoundException(srcDir.getAbsolutePath());
			}
			File oldDir = new File(tempDir+"/old");
			if (new File(indexpath).exists()) {
				FileUtils.moveDirectory(new File(indexpath), oldDir);
			}
			try {
				new File(indexpath).mkdirs();
				FileUtils.copyDirectory(srcDir,new File(indexpath),true);
			} catch (IOException ex) {
				// Rollback runs only if an old index was moved aside; otherwise the partial copy
				// stays in resource.home.
				if (oldDir.exists()) {
					FileUtils.deleteDirectory(new File(indexpath));
					FileUtils.moveDirectory(oldDir, new File(indexpath));
				}
				throw ex;
			}
			
			progress.setStatus("完成还原网页快照资源数据");
			logger.log("网页还原快照资源数据", 0);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		} finally {
			new File(resourcefile).delete();
			new File(indexfile).delete();
			try{
				// This also removes the moved-aside old index, so after a successful restore no
				// copy of it remains; cleanup errors are ignored so they cannot replace the
				// restore's own exception.
				FileUtils.deleteDirectory(new File(tempDir));
				
			}catch(Exception ex){
				
			}
		}
	}
}
