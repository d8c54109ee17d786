/*
 * Packages a website's uploaded files and compiled files into a single archive and returns the
 * archive's path, or null if any step throws. The two site directories are zipped into a fresh
 * staging directory as "source" and "compiled", and that staging directory is zipped to a second
 * random path under the configured temp path. The staging directory is removed in every case, but
 * the final archive is left for the caller to use and delete.
 */
package com.ixsatec.platform.ext.website;

import com.ixsatec.platform.ext.backup.ApacheZipper;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.File;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * 
 * 导出网站
 *
 */
public class ExportWebsite {
	
	public static String exporte(Website w){
		String tempPath=SystemConfig.getInstance().getProperty("temp.path");
		String dirPath=tempPath+"/"+UUID.randomUUID().toString();
		String filePath=tempPath+"/"+UUID.randomUUID().toString();
		try{
			new File(dirPath).mkdirs();
			String filePath1=dirPath+"/source";
			String filePath2=dirPath+"/compiled";
					
			//没有上传过文件的网站，导出空目录
			new File(SystemConfig.tomcatHome+"html/sites/userfiles/"+w.getId()).mkdirs();
			new File(SystemConfig.tomcatHome+"html/sites/compiled/"+w.getId()).mkdirs();
			// Both site directories were created just above, so a site with no files still yields
			// two entries rather than an exception.
			ApacheZipper.zipFile(SystemConfig.tomcatHome+"html/sites/userfiles/"+w.getId(), filePath1, false);
			ApacheZipper.zipFile(SystemConfig.tomcatHome+"html/sites/compiled/"+w.getId(), filePath2, false);
			ApacheZipper.zipFile(dirPath, filePath, true);
			
			return filePath;
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			// This runs on success and on failure, so only the outer archive at filePath outlives
			// the call.
			FileUtils.deleteQuietly(new File(dirPath));
		}
		return null;
	}
}
