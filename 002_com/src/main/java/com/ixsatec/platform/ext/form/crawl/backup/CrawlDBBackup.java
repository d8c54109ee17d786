/*
 * Backs up crawl snapshot data into a zip stream that the caller owns. First it resets the form
 * content and favorite page resources and shuts down the crawl database. Then it zips the resource
 * base and resource home directories, each into its own temp file. Last, it copies both temp files
 * as single entries into the outer stream. zipDir walks directories recursively and names entries
 * by the path after the root segment, while addFile stores one whole file as one entry.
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
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CrawlDBBackup {

	public void backup(ZipOutputStream mzos,BackupProgress progress,Logger logger){
		// Temp names are random UUIDs under temp.path, so the two entries in the outer archive
		// carry these UUID names, not descriptive ones.
		String resourcefile = SystemConfig.getInstance().getProperty("temp.path")+"/"+UUID.randomUUID().toString();
		String indexfile = SystemConfig.getInstance().getProperty("temp.path")+"/"+UUID.randomUUID().toString();;
		String resourcepath = SystemConfig.getInstance().getProperty("resource.base");
		String indexpath = SystemConfig.getInstance().getProperty("resource.home");;
		try{
			//关闭文件检索资源空间
			FormContentOperator.getInst().reset();
			
			//关闭页面目录库
			FavoritePageOperations.getInst().reset();
			
			// All three shutdowns happen before any zipping, so the stores are closed while their
			// files are read; nothing here reopens them.
			CrawlDBOperations.getOperations().shutdown();
			
			progress.setStatus("开始备份网页快照资源数据");
			logger.log("开始备份网页快照资源数据",0);
			//首先把这个目录下的文件备份成zip
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream( resourcefile));
			// Both directories use "crawl" as the root, so entry names drop everything up to and
			// including the first "crawl" segment of each path.
			zipDir(resourcepath,"crawl",zos);
			zos.close();
			zos = new ZipOutputStream(new FileOutputStream( indexfile));
			zipDir(indexpath,"crawl",zos);
			zos.close();
			addFile(mzos,resourcefile);
			addFile(mzos,indexfile);
			progress.setStatus("完成网页快照资源数据备份");
			logger.log("完成网页快照资源数据备份",0);
		}catch(Exception ex){
			ex.printStackTrace();
			// The failure is printed and rethrown unchecked, so the caller's whole backup stops.
			throw new RuntimeException(ex);
		}finally{
			new File(resourcefile).delete();
		}
	}

	//ZIP压缩某个文件夹
	public void zipDir(String dir2zip,String root, ZipOutputStream zos) 
	  {
	    try
	    {
	      //打开要压缩的目录
	      File zipDir = new File(dir2zip);
	      //将要压缩的目录下的文件或目录放入数组里
	      String[] dirList = zipDir.list();
	      // Only regular files become entries, so empty directories leave no trace in the archive.
	      byte[] readBuffer = new byte[8192];
	      int bytesIn = 0;
	      //如果此目录下有文件或目录
	      for (int i = 0; i < dirList.length; i++)
	      {
	        //打开目录或文件
	        File f = new File(zipDir, dirList[i]);
	        if (f.isDirectory())
	        {
	          //如果是目录，则采用递归的方法进行压缩
	          String filePath = f.getPath();
	          zipDir(filePath,root, zos);
	        }
	        else
	        {
	          //如果是文件，直接压缩
	          FileInputStream fis = new FileInputStream(f);
	          // For "/data/crawl/pages/a.html" with root "crawl", the entry name starts one
	          // character past "crawl" and becomes "pages/a.html", with separators made Unix
	          // style.
	          ZipEntry anEntry = new ZipEntry(FileUtil.unixPath(f.getPath().substring(
	        		  f.getPath().indexOf(root)+root.length()+1)));
	          zos.putNextEntry(anEntry);
	          while ((bytesIn = fis.read(readBuffer)) != -1)
	          {
	            zos.write(readBuffer, 0, bytesIn);
	          }
	          fis.close();
	        }
	      }
	    }
	    catch (Exception e)
	    {
	      throw new RuntimeException(e);
	    }
	  }
	
	/**
	 * The entry is named after the file only, not its directory, and it is closed at the end so
	 * the same stream can take the next file.
	 */
	protected void addFile(ZipOutputStream zos,String path){
		try{
			File file = new File(path);
			zos.putNextEntry(new ZipEntry(file.getName()));
			FileInputStream fis = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int len =-1;
			while((len=fis.read(buf))>-1){
				zos.write(buf, 0,len);
				zos.flush();
			}
			fis.close();
			zos.closeEntry();
		}catch(Exception ex){
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}
}
