/*
 * Restores page-snapshot data from a backup stream in two phases that share state through the two
 * path fields. extract reads the next two zip entries of the stream into temp files with random
 * names under temp.path, and restore later unzips them into the resource.base and resource.home
 * directories. extract must therefore run before restore on the same instance. Both phases depend
 * on a service lookup with the plugins string. restore resets the content and favorites modules
 * and shuts down the crawl database before writing, wraps any failure in a RuntimeException, and
 * deletes the temp files in its finally block.
 */
package com.ixsatec.platform.ext.form.crawl.backup;

import com.ixsatec.platform.ext.backup.BackupProgress;
import com.ixsatec.platform.ext.backup.UnZip;
import com.ixsatec.platform.ext.exchange.Logger;
import com.ixsatec.platform.ext.form.content.FormContentOperator;
import com.ixsatec.platform.ext.form.crawl.db.CrawlDBOperations;
import com.ixsatec.platform.metasearch.FavoritePageOperations;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.service.ServiceRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * 网页快照数据库还原功能实现
 * 
 */
public class CrawlDBRestore{

	/**
	 * 为插件的服务标识字符串
	 * 
	 */
	private String plugins;
	
	/**
	 * 资源文件压缩包文件路径
	 */
	private String resourcefile=null;
	
	/**
	 * 索引文件压缩包文件路径
	 */
	private String indexfile=null;

	public CrawlDBRestore() {
		super();
	}	
	
	public String getPlugins() {
		return plugins;
	}

	public void setPlugins(String plugins) {
		this.plugins = plugins;
	}

	/**
	 * 网页快照数据库还原执行方法
	 *
	 */
	public void restore(BackupProgress progress,Logger logger) {
		try{
			//先判断备份服务项是否安装，以及是否读出了资源文件
			if(ServiceRegistry.getInstance().findService("0e402c8b-2fbc-4550-af3a-469fcd4008e9", plugins) && new File(resourcefile).exists()){
				//退出内容操作模块和收藏网址操作模块
				FormContentOperator.getInst().reset();
				FavoritePageOperations.getInst().reset();
				//关闭数据库
				CrawlDBOperations.getOperations().shutdown();
				
				String resourcepath=SystemConfig.getInstance().getProperty("resource.base");
				String indexpath=SystemConfig.getInstance().getProperty("resource.home");
				
				//文件解压类
				UnZip unzip=new UnZip();
				
				//开始还原网页快照资源数据
				progress.setStatus("开始还原网页快照资源数据");
				logger.log("开始还原网页快照资源数据",0);
				
				// The archives are unzipped in the same order extract wrote them: resources into
				// resource.base, then the index into resource.home.
				unzip.unZip(resourcefile, resourcepath);
				unzip.unZip(indexfile,indexpath);
				
				progress.setStatus("完成还原网页快照资源数据");
				logger.log("网页还原快照资源数据",0);				
			}
		}catch(Exception ex){
			throw new RuntimeException(ex);
		}finally{
			// The temp files are removed after success, failure or a skipped restore alike, so
			// each extract result is used at most once.
			new File(resourcefile).delete();
			new File(indexfile).delete();
		}
	}
	
	public void extract(ZipInputStream zis,BackupProgress progress,Logger logger){
		//资源文件临时文件路径
		resourcefile=SystemConfig.getInstance().getProperty("temp.path") + "/" 
			+ java.util.UUID.randomUUID().toString();
		//检索文件临时文件路径
		indexfile=SystemConfig.getInstance().getProperty("temp.path") + "/" 
			+ java.util.UUID.randomUUID().toString();
		
		//从备份文件中读数据写入临时压缩文件中
		try{
			//判断网页快照模块是否能处理还原工作
			if(ServiceRegistry.getInstance().findService("2df0a02f-e237-475b-81d5-951d6b4879e6", plugins)){
				//判断是否安装了该模块
				if(ServiceRegistry.getInstance().isServiceInstalled("2df0a02f-e237-475b-81d5-951d6b4879e6")){
					progress.setStatus("开始读取网页快照资源文件");
					logger.log("开始读取网页快照资源文件",0);
					
					//读取资源文件压缩包 
					zis.getNextEntry();
					writeFile(zis,resourcefile);
					zis.closeEntry();	
					
					//读取检索文件压缩包
					zis.getNextEntry();
					writeFile(zis,indexfile);
					zis.closeEntry();
						
					progress.setStatus("完成读取网页快照资源文件");
					logger.log("完成读取网页快照资源文件",0);
				}else{
					//如果没有安装该模块则直接跳过
					zis.getNextEntry();
					zis.closeEntry();
					
					//读取检索文件压缩包
					zis.getNextEntry();
					zis.closeEntry();
				}
			}
		}catch(Exception ex){
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * This copies in 8192-byte chunks until read returns -1; on a ZipInputStream that marks the
	 * end of the current entry, so each call writes exactly one entry.
	 */
	protected void writeFile(InputStream is,String path){
		try{
			FileOutputStream fos=new FileOutputStream(path);
			//创建缓冲区
			byte[] data=new byte[8192];
			//读取缓冲区数据的大小
			int len=-1;
			//在文件结束前将数据输入到输出流中去
			while((len=is.read(data,0,8192))>-1){
				//输出到文件中
				fos.write(data,0,len);
			}
			//关闭输出流
			fos.close();
		}catch(Exception ex){
			throw new RuntimeException(ex);
		}
	}
}
