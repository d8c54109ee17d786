/*
 * Removes attachment and downloaded-page directories from disk, queuing each job on
 * BackgroundExecutor so that callers return at once. A record job removes the record's
 * FileDatabase entries, its attachment directory and the parent directories of path values held in
 * its fields. A form job removes the form's directory under attachment.base. A bulk job reads
 * directory paths, one per line, from a log file. Failures are printed and swallowed.
 */
package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.ext.form.attachment.FileDatabase;
import com.ixsatec.platform.runtime.BackgroundExecutor;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class AttachmentDeleter {

	public void delete(Record record) {
		BackgroundExecutor.execute(createProcessor(record));
	}
	public void bulkDelete(String deleteLogPath) {
		BackgroundExecutor.execute(createProcessor(deleteLogPath));
	}

	public void deleteAttachmentByField(Form form, CompareResult result) {
	}
	public void deleteAttachmentByForm(Form form) {
		BackgroundExecutor.execute(createProcessor(form));
	}

	/**
	 * Deletes only the direct children and then the directory; File.delete returns false rather
	 * than throwing on a non-empty subdirectory, and the parent then stays too.
	 */
	protected void deleteDir(String path) {
		File parent = new File(path);
		File[] files = parent.listFiles();
		if (files != null) {
			for (File f : files) {
				try {
					f.delete();
				} catch (Exception e) {
				}
			}
		}
		parent.delete();
	}
	
	protected Runnable createProcessor(final Record record) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					String filePath=record.getAbsoluteAttachmentPath();
					// A path ending in the form id, with or without a trailing slash, is the
					// form-level directory; returning here skips the FileDatabase removal and all
					// field directories.
					if(filePath.endsWith(record.getForm().getId()) || filePath.endsWith(record.getForm().getId()+"/")){
						//不要误删单数据元模式的附件
						return;
					}
					FileDatabase.get().deleteByRecordId(record.getForm().getId(), record.getId());
					AttachmentDeleter.this.rmdir(record.getAbsoluteAttachmentPath());
					
					String attachmentDir = SystemConfig.getInstance().getProperty("attachment.base");
					List<String> attachments = record.getForm().getWebpage2Fields();
					for (String field : attachments) {
						Object value = record.getData().get(record.getForm().tableFieldName(field));
						if (value == null) {
							continue;
						}
						String path = value.toString();
						// Maps the URL-style value onto attachment.base and removes its parent
						// directory: for example /magicflu/html/form/attachments/f1/r1/a.pdf with
						// base /data/att removes /data/att/f1/r1. Values with other prefixes are
						// ignored.
						if (path.startsWith("/magicflu/html/form/attachments")) {
							File dir = new File(attachmentDir + path.substring("/magicflu/html/form/attachments".length())).getParentFile();
							// Stops stored values containing ".." from reaching outside the base,
							// and stops the base itself from being removed.
							if (dir != null && isInsideDir(attachmentDir, dir)) {
								AttachmentDeleter.this.rmdir(dir.getAbsolutePath());
							}
						}
					}
					
					String webpageDir = SystemConfig.getInstance().getProperty("crawl.base");
					List<String> webpages = record.getForm().getWebpage1Fields();
					for (String field : webpages) {
						Object value = record.getData().get(record.getForm().tableFieldName(field));
						if (value == null) {
							continue;
						}
						String path = value.toString();
						// Same mapping for downloaded pages, resolved against crawl.base instead.
						if (path.startsWith("/magicflu/html/download")) {
							File dir = new File(webpageDir + path.substring("/magicflu/html/download".length())).getParentFile();
							if (dir != null && isInsideDir(webpageDir, dir)) {
								AttachmentDeleter.this.rmdir(dir.getAbsolutePath());
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		return r;
	}

	protected Runnable createProcessor(final Form form) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				deleteFormAttachmentDir(form.getId());
			}
		};
		return r;
	}
	
	public static void deleteFormAttachmentDir(String formId) {
		try {
			// Without this check a blank id would make the path the attachment base itself, and
			// deleteDirectory would remove every form's attachments.
			if(formId==null || formId.trim().length()==0){
				return;
			}
			String attachmentDir = SystemConfig.getInstance().getProperty("attachment.base");
			FileUtils.deleteDirectory(new File(attachmentDir + "/" + formId));
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	protected Runnable createProcessor(final String deleteLogPath) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				BufferedReader br=null;
				try{
					br =  new BufferedReader(new FileReader(deleteLogPath));
					String line = null;
					while((line=br.readLine()) != null){
						// Each line is taken as a directory path; rmdir prints its own errors, so
						// one bad line does not stop the rest.
						AttachmentDeleter.this.rmdir(line);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					CloseHelper.closeReader(br);
					// The log file is removed even when reading fails, so its remaining lines are
					// not retried.
					new File(deleteLogPath).delete();
				}
			}
		};
		return r;
	}

	
	protected void rmdir(String dir) {
		try {
			FileUtils.deleteDirectory(new File(dir));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparison. The appended separator
	 * keeps /data/att2 from matching base /data/att, and the length check rejects the base itself.
	 * A null base resolves against the current directory.
	 */
	private static boolean isInsideDir(String baseDir, File target) throws IOException {
		String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
		String path = target.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix) && path.length() > prefix.length();
	}
}
