/*
 * An after-insert listener whose start, notify and flush do nothing; finish only constructs a
 * ResourceImporter, and the index and resource paths are kept for callers through plain accessors.
 */
package com.ixsatec.platform.ext.form.crawl.exchange;

import com.ixsatec.platform.ext.exchange.AfterInsertListener;
import com.ixsatec.platform.ext.form.Form;

public class ResourceExtractListener implements AfterInsertListener {
	//索引路径, 网页备份资源路径
	private String indexPath = null;
	private String resourcePath = null;
	
	public ResourceExtractListener() {
	}
	
	public void start() {
		
	}
	
	public void finish() {
		new ResourceImporter();
	}
	
	public void notify(int recordId, Form targetForm) {
		
	}
	
	public void flush() {
		
	}

	public String getIndexPath() {
		return indexPath;
	}

	public void setIndexPath(String indexPath) {
		this.indexPath = indexPath;
	}

	public String getResourcePath() {
		return resourcePath;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}
}
