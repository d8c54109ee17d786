/*
 * Deletes every file with the lock extension anywhere under the index subdirectory of the
 * configured fulltext.path, printing any exception instead of throwing it.
 */
package com.ixsatec.platform.ext.fulltext;

import com.ixsatec.platform.runtime.conf.SystemConfig;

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
			
			
			File index = new File(SystemConfig.getInstance().getProperty("fulltext.path"), "index");
			// When index is missing or is not a directory, an empty iterator turns the loop into a
			// no-op.
			Iterator i = index.isDirectory() ? FileUtils.iterateFiles(index, exts, true) : new java.util.ArrayList().iterator();
			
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
