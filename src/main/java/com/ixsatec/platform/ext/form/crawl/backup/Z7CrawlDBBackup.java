/*
 * Backs up crawl snapshot data into a target archive through the Z7BackupTask helpers, working in
 * a fresh UUID directory under temp.path. The resource base is zipped to resource.zip. The index
 * directory is copied to a crawl subfolder, after its je.lck file is deleted, and zipped to
 * resourceindex.zip. Both archives are then added to the target file.
 */
package com.ixsatec.platform.ext.form.crawl.backup;

import com.ixsatec.platform.ext.backup.BackupProgress;
import com.ixsatec.platform.ext.backup.Z7BackupTask;
import com.ixsatec.platform.ext.exchange.Logger;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.File;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class Z7CrawlDBBackup {

	public void backup(String targetFile,BackupProgress progress,Logger logger){
		String tempDir = UUID.randomUUID().toString();
		tempDir = SystemConfig.getInstance().getProperty("temp.path")+"/"+tempDir;
		new File(tempDir).mkdirs();
		String resourcefile = tempDir + "/resource.zip";
		String indexfile = tempDir + "/resourceindex.zip";
		String resourcepath = SystemConfig.getInstance().getProperty("resource.base");
		String indexpath = SystemConfig.getInstance().getProperty("resource.home");

		try{
			progress.setStatus("开始备份网页快照资源数据");
			logger.log("开始备份网页快照资源数据",0);
			//首先把这个目录下的文件备份成zip
			Z7BackupTask.zipDir(resourcepath,resourcefile,false);
			//删除索引库的锁文件，再复制索引目录
			new File(indexpath+"/je.lck").delete();
			new File(tempDir+"/crawl").mkdirs();
			// The copy keeps file dates, and the lock file was removed beforehand, so it is not
			// carried into the index archive.
			FileUtils.copyDirectory(new File(indexpath),new File(tempDir+"/crawl"),true);
			
			Z7BackupTask.zipDir(tempDir+"/crawl",indexfile,false);

			Z7BackupTask.addFile(resourcefile, targetFile, false);
			Z7BackupTask.addFile(indexfile, targetFile, true);
			progress.setStatus("完成网页快照资源数据备份");
			logger.log("完成网页快照资源数据备份",0);
		}catch(Exception ex){
			throw new RuntimeException(ex);
		}finally{
			try{
				// Errors while removing the temp directory are swallowed, so cleanup never turns a
				// finished backup into a failure.
				FileUtils.deleteDirectory(new File(tempDir));
			}catch(Exception ex){
				
			}
		}
	}
}
