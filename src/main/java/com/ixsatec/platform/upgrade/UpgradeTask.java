/*
 * Runs upgrade work, which consists of rebuilding the full-text index when its mapping folder is
 * empty.
 */
package com.ixsatec.platform.upgrade;

import com.ixsatec.platform.ext.fulltext.RebuildAllIndex;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.File;

/**
 * 更新任务
 */
public class UpgradeTask {

	/**
	 * 执行更新任务
	 */
	public static synchronized void execute() {
		rebuildIndex();
	}
	
	/**
	 * 重新生成全文索引
	 */
	private static synchronized void rebuildIndex() {
		try {
			String indexPath = SystemConfig.getInstance().getProperty("fulltext.path");
			// If the mapping folder is missing, list returns null and the exception is printed, so
			// no rebuild starts.
			if(new File(indexPath+"/mapping").list().length<1) {
				RebuildAllIndex.asyncRebuild();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
}
