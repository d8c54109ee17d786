/*
 * Callback contract an export drives: start, then notify for record lines, then finish.
 */
package com.ixsatec.platform.ext.exchange.export;

import com.ixsatec.platform.ext.form.Form;

import java.util.List;

public interface BeforeExportListener {
	public void notify(List<String> line, Form sourceForm, List<String> selectedField, String recordAttachmentPath);
	
	public void start();
	
	public void finish();
}
