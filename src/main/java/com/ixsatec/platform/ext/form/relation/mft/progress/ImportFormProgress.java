package com.ixsatec.platform.ext.form.relation.mft.progress;

import com.ixsatec.platform.ext.exchange.Progress;

/**
 * 导入表单模板（MFT）的进度
 */
public class ImportFormProgress extends Progress {

	public ImportFormProgress() {
		setStatus("准备导入表单...");
		start();
	}
}
