/*
 * Bundles the state a progress-aware reader needs: an import progress object, a logger, and a
 * cancel flag, all protected so subclasses can use them directly.
 */
package com.ixsatec.platform.ext.form.relation.mft.progress;

import com.ixsatec.platform.ext.exchange.Logger;

public class ProgressReader {

	protected ImportFormProgress progress;

	protected Logger logger;

	protected boolean canceled = false;

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public ImportFormProgress getProgress() {
		return progress;
	}

	public void setProgress(ImportFormProgress progress) {
		this.progress = progress;
	}

	public boolean isCanceled() {
		return canceled;
	}

	/**
	 * One-way switch: no method in this class sets the flag back to false, so a canceled reader
	 * stays canceled.
	 */
	public void cancel() {
		canceled = true;
	}

}
