package com.ixsatec.platform.ext.fulltext;

import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.FileUtil;

import java.io.File;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;

/**
 * 删除全文索引目录下遗留的锁文件
 */
@SuppressWarnings("unchecked")
public class FulltextIndexLockCleaner {
	
	public synchronized static void cleanLock(){
		
		try{
			String[] exts = new String[]{"lock"};
			
			
			Iterator i = FileUtils.iterateFiles(new File(FileUtil.dosPath(SystemConfig.getInstance().getProperty("fulltext.path") ) + "\\index"), exts, true);
			
			File f = null;
			
			while(i.hasNext()){
				f = (File)i.next();
				f.delete();
			}
			
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
