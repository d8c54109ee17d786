/*
 * Backs up the crawl snapshot data into a zip stream supplied by the caller. backup resets the
 * content and favorite-page modules and shuts down the crawl database. It then zips the
 * resource.base and resource.home directories into two temporary archives with zipDir, and nests
 * each archive as one entry of the outer stream through addFile. Any failure is rethrown
 * unchecked, and deletion of both temporary files is attempted in the finally block either way.
 */
package com.ixsatec.platform.ext.form.crawl.backup;

import com.ixsatec.platform.ext.backup.BackupProgress;
import com.ixsatec.platform.ext.exchange.Logger;
import com.ixsatec.platform.ext.form.content.FormContentOperator;
import com.ixsatec.platform.ext.form.crawl.db.CrawlDBOperations;
import com.ixsatec.platform.metasearch.FavoritePageOperations;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 网页快照数据库备份功能实现类
 *
 */
public class CrawlDBBackup {
	/**
	 * 网页快照数据库备份执行方法
	 */
	public void backup(ZipOutputStream mzos,BackupProgress progress,Logger logger){
		/********* 实现备份网页快照数据库的方法 ************/
		//取得备份数据压缩包的临时文件路径
		String resourcefile=SystemConfig.getInstance().getProperty("temp.path") + "/" 
			+ java.util.UUID.randomUUID().toString();
		// A second random UUID keeps the two archives apart, since addFile names each outer entry
		// by its file name only.
		String indexfile=SystemConfig.getInstance().getProperty("temp.path") + "/" 
		+ java.util.UUID.randomUUID().toString();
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
			//创建资源数据文件压缩流
			ZipOutputStream zos=new ZipOutputStream(new FileOutputStream(resourcefile));
			zipDir(resourcepath,"crawl",zos);
			// Closing finishes the archive on disk before addFile reads it back into the outer
			// stream.
			zos.close();
			//创建检索资源数据文件压缩流
			zos=new ZipOutputStream(new FileOutputStream(indexfile));
			zipDir(indexpath,"crawl",zos);
			zos.close();
			
			//将文件添加到mzos中
			addFile(mzos,resourcefile);
			addFile(mzos,indexfile);
			
			progress.setStatus("完成网页快照资源数据备份");
			logger.log("完成网页快照资源数据备份",0);
		}catch(Exception ex){
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}finally{
			//删除临时文件
			new File(resourcefile).delete();
			new File(indexfile).delete();
		}
	}
	
	public void zipDir(String dir2zip, String root,ZipOutputStream zos) {  
		try {  
			File zipDir = new File(dir2zip);  
			// list returns null when the path is not a readable directory, and the loop then
			// fails; that error is rethrown unchecked.
			String[] dirList = zipDir.list();
			// 压缩缓冲区
			byte[] readBuffer = new byte[8192];
			// 读取缓冲区字节
			int bytesIn = 0;
			// 循环压缩每个目录或文件
			for (int i = 0; i < dirList.length; i++) {
				File f = new File(zipDir, dirList[i]);
				if (!f.isDirectory()) {
					FileInputStream fis = new FileInputStream(f);
					// The entry name is the path after the first occurrence of root plus one
					// separator; for /data/crawl/pages/a.html and root crawl it is pages/a.html.
					ZipEntry anEntry = new ZipEntry(FileUtil.unixPath(f.getPath().substring(f.getPath().indexOf(root)+root.length()+1)));
					// putNextEntry closes the previous entry, so this loop needs no closeEntry.
					zos.putNextEntry(anEntry);
					while ((bytesIn = fis.read(readBuffer)) != -1) {
						zos.write(readBuffer, 0, bytesIn);
					}
					fis.close();
				} else {
					// 递归调用，增加子目录的文件
					String filePath = f.getPath();
					zipDir(filePath, root,zos);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	protected void addFile(ZipOutputStream zos,String path){
		try{
			File file=new File(path);
			
			// The outer entry name is just the UUID file name, without the temporary directory.
			zos.putNextEntry(new ZipEntry(file.getName()));
			
			FileInputStream fis=new FileInputStream(file);
			byte[] buf=new byte[8192];
			//读取缓冲区字节
			int len=-1;
			//复制文件
			while((len=fis.read(buf))>-1){
				//写入
				zos.write(buf,0,len);
				//输出流刷新
				zos.flush();
			}
			//关闭输入流
			fis.close();
			zos.closeEntry();
		}catch(Exception ex){
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}
}
