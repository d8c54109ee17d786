/*
 * Runs post-upgrade maintenance: it starts an asynchronous rebuild of all full-text indexes when
 * the mapping folder under fulltext.path has no entries, then calls DatabaseUpgrader.upgrade with
 * null. Both methods are class-synchronized, so calls run one at a time.
 */
package com.ixsatec.platform.upgrade;

import com.ixsatec.platform.ext.backup.DatabaseUpgrader;
import com.ixsatec.platform.ext.fulltext.RebuildAllIndex;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.File;

public class UpgradeTask {
	public synchronized static void execute() {
		rebuildIndex();
		DatabaseUpgrader.upgrade(null);
	}

	private synchronized static void rebuildIndex() {
		//全文索引升级
		try {
			String indexPath = SystemConfig.getInstance().getProperty(
					"fulltext.path");

			String[] indexes = new File(indexPath + "/mapping").list();

			if (indexes.length < 1) {
				RebuildAllIndex.asyncRebuild();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
