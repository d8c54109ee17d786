/*
 * Restores page-snapshot data from two archive paths that must be set through the setters before
 * restore runs. The resource archive is extracted next to resource.base. The index archive is
 * extracted into a random temp directory and must yield a crawl folder, which then replaces
 * resource.home. The existing index is first moved aside into tempDir/old, so it can be moved back
 * if the copy fails. The source archives and the temp directory are deleted in finally.
 */
package com.ixsatec.platform.ext.form.crawl.backup;

import com.ixsatec.platform.ext.backup.BackupProgress;
import com.ixsatec.platform.ext.backup.Z7RestoreTask;
import com.ixsatec.platform.ext.exchange.Logger;
import com.ixsatec.platform.ext.form.content.FormContentOperator;
import com.ixsatec.platform.ext.form.crawl.db.CrawlDBOperations;
import com.ixsatec.platform.metasearch.FavoritePageOperations;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.File;

public class Z7CrawlDBRestore {

	/**
	 * 资源文件压缩包文件路径
	 */
	private String resourcefile=null;
	
	/**
	 * 索引文件压缩包文件路径
	 */
	private String indexfile=null;

	/**
	 * @return the resourcefile
	 */
	public String getResourcefile() {
		return resourcefile;
	}

	/**
	 * @param resourcefile the resourcefile to set
	 */
	public void setResourcefile(String resourcefile) {
		this.resourcefile = resourcefile;
	}

	/**
	 * @return the indexfile
	 */
	public String getIndexfile() {
		return indexfile;
	}

	/**
	 * @param indexfile the indexfile to set
	 */
	public void setIndexfile(String indexfile) {
		this.indexfile = indexfile;
	}
	
	public void restore(BackupProgress progress,Logger logger){
		String tempDir = java.util.UUID.randomUUID().toString();
		tempDir = SystemConfig.getInstance().getProperty("temp.path") + "/" 
			+ tempDir;
		try{
			//退出内容操作模块和收藏网址操作模块
			FormContentOperator.getInst().reset();
			FavoritePageOperations.getInst().reset();
			//关闭数据库
			CrawlDBOperations.getOperations().shutdown();
			String resourcepath=SystemConfig.getInstance().getProperty("resource.base");
			String indexpath=SystemConfig.getInstance().getProperty("resource.home");
			
			//开始还原网页快照资源数据
			progress.setStatus("开始还原网页快照资源数据");
			logger.log("开始还原网页快照资源数据",0);
			
			// The target is the parent of resource.base; for example, /data/res extracts into
			// /data.
			Z7RestoreTask.z7extract(resourcefile, new File(resourcepath).getParentFile().getAbsolutePath());
			
			Z7RestoreTask.z7extract(indexfile,tempDir);
			//将目录copy到指定的indexpath下面
			File srcDir = new File(tempDir+"/crawl");
			// If the index archive did not yield a crawl directory, the restore stops here, before
			// the current index is touched.
			if(!srcDir.isDirectory()){
				throw new java.io.FileNotFoundException(srcDir.getAbsolutePath());
			}
			File oldDir = new File(tempDir+"/old");
			File file = new File(indexpath);
			if(file.exists()){
				// After a successful copy, the moved-aside index in tempDir/old is discarded along
				// with tempDir in finally.
				org.apache.commons.io.FileUtils.moveDirectory(file, oldDir);
			}
			try{
				file.mkdirs();				
				org.apache.commons.io.FileUtils.copyDirectory(srcDir, file,true);
			}catch(java.io.IOException ioe){
				// Rollback: the partial copy is deleted, the previous index is moved back into
				// place, and the original error is rethrown.
				if(oldDir.exists()){
					org.apache.commons.io.FileUtils.deleteDirectory(file);
					org.apache.commons.io.FileUtils.moveDirectory(oldDir, file);
				}
				throw ioe;
			}

			progress.setStatus("完成还原网页快照资源数据");
			logger.log("网页还原快照资源数据",0);				
			

		}catch(Exception ex){
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}finally{
			// Both archives are deleted after every attempt, whether or not the restore succeeded.
			new File(resourcefile).delete();
			new File(indexfile).delete();
			//删除临时文件夹
			try{
				org.apache.commons.io.FileUtils.deleteDirectory(new File(tempDir));
			}catch(Exception ex){
			}			
		}
	}
}
