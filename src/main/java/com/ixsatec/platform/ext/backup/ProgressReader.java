/*
 * Holds a backup progress object, a logger and a cancel flag, all protected so subclasses can
 * reach them. cancel only sets the flag, and isCanceled reads it.
 */
package com.ixsatec.platform.ext.backup;

import com.ixsatec.platform.ext.exchange.Logger;

public class ProgressReader {
	
	protected BackupProgress progress;
	protected Logger logger ;
	protected boolean canceled = false ;
	
	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public BackupProgress getProgress() {
		return progress;
	}

	public void setProgress(BackupProgress progress) {
		this.progress = progress;
	}

	public boolean isCanceled() {
		return canceled;
	}
	
	public void cancel() {
		this.canceled = true ;
	}
}
