package com.ixsatec.platform.ext.fulltext;

import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.FileUtil;

public class FulltextIndexLockCleaner {

	/**
	 * Deletes the Lucene write lock of the fulltext index via the Windows shell.
	 */
	public static synchronized void cleanLock(){
		try{
			String cmd[]={
			"cmd.exe","/C",
			"del /S /Q \""+FileUtil.dosPath(SystemConfig.getInstance().getProperty("fulltext.path"))+"\\index\\write.lock\"",
			};
			
			Process p=Runtime.getRuntime().exec(cmd);
			p.waitFor();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
}
