/*
 * Backs up page-snapshot data by zipping the resource.base directory and a copy of the
 * resource.home index directory into two archives inside a random temp directory, then adding both
 * archives to targetFile through Z7BackupTask. Before any data is read, the content and favorites
 * modules are reset and the crawl database is shut down. Errors are printed and rethrown as
 * RuntimeException. The temp directory is deleted in finally in every case.
 */
package com.ixsatec.platform.ext.form.crawl.backup;

import com.ixsatec.platform.ext.backup.BackupProgress;
import com.ixsatec.platform.ext.backup.Z7BackupTask;
import com.ixsatec.platform.ext.exchange.Logger;
import com.ixsatec.platform.ext.form.content.FormContentOperator;
import com.ixsatec.platform.ext.form.crawl.db.CrawlDBOperations;
import com.ixsatec.platform.metasearch.FavoritePageOperations;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.File;

public class Z7CrawlDBBackup {
	/**
	 * 网页快照信息文件备份操作。
	 */
	public void backup(String targetFile,BackupProgress progress,Logger logger){
		//备份网页快照文件有两个，一个为资源文件，一个为索引文件，所以在这里要创建临时文件夹
		//的目录操作，然后将相应文件压缩到该目录下再移到目标备份文件中
		//取得备份数据压缩包的临时文件路径
		String tempDir = java.util.UUID.randomUUID().toString();
		// For example, a temp.path of /tmp gives /tmp/<uuid>, holding resource.zip,
		// resourceindex.zip and the crawl copy.
		tempDir = SystemConfig.getInstance().getProperty("temp.path") + "/" 
			+ tempDir;
		String resourcefile=tempDir+"/resource.zip";
		String indexfile=tempDir+"/resourceindex.zip";
		String resourcepath=SystemConfig.getInstance().getProperty("resource.base");
		String indexpath=SystemConfig.getInstance().getProperty("resource.home");
		
		try{
			//退出内容操作模块和收藏网址操作模块
			FormContentOperator.getInst().reset();
			FavoritePageOperations.getInst().reset();
			//关闭数据库
			CrawlDBOperations.getOperations().shutdown();
			//开始备份网页快照资源数据
			progress.setStatus("开始备份网页快照资源数据");
			logger.log("开始备份网页快照资源数据",0);
			//压缩到zip文件
			Z7BackupTask.zipDir(resourcepath, resourcefile,false);
			
			//将索引数据文件夹中的je.lck文件删除后方可进行压缩操作
			new File(indexpath+"/je.lck").delete();
			//将这个文件夹复制到临时文件夹中
			new File(tempDir+"/crawl").mkdirs();
			// The copy is named crawl because Z7CrawlDBRestore looks for a tempDir/crawl directory
			// after extracting the index archive.
			org.apache.commons.io.FileUtils.copyDirectory(new File(indexpath), new File(tempDir+"/crawl"),true);
			//压缩到zip文件
			Z7BackupTask.zipDir(tempDir+"/crawl", indexfile, false);
			
			// The resource archive is added before the index archive, and only the second call
			// passes true.
			Z7BackupTask.addFile(resourcefile,targetFile,false);
			Z7BackupTask.addFile(indexfile,targetFile,true);
			
			progress.setStatus("完成网页快照资源数据备份");
			logger.log("完成网页快照资源数据备份",0);
		}catch(Exception ex){
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}finally{
			//删除临时文件夹
			try{
				// A failure while cleaning up is ignored, so it cannot hide an earlier exception
				// or turn a finished backup into an error.
				org.apache.commons.io.FileUtils.deleteDirectory(new File(tempDir));
			}catch(Exception ex){
			}
		}		
	}
}
