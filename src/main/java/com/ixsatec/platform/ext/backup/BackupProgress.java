package com.ixsatec.platform.ext.backup;

import com.ixsatec.platform.ext.exchange.Progress;

/**
 * 备份、还原任务的进度（状态文字、是否完成、是否出错），由/backups/progress查询
 */
public class BackupProgress extends Progress {
}
