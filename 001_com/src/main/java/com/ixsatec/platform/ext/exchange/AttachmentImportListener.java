/*
 * Copies files out of a zip archive into per-form directories while rows are imported, and
 * rewrites the row's attachment cells to match. start() compares each column label in validHead
 * with targetForm to record which column indexes hold webpage, webpage2, html or attachment
 * fields, then opens the zip at the constructor path. notify() is then called once per row and
 * moves forward through that one shared stream, so rows must arrive in the same order as their
 * entries in the archive. finish() closes the stream. setValidHead and setTargetForm must be
 * called before start, and setLogger before any row can fail.
 */
package com.ixsatec.platform.ext.exchange;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AttachmentImportListener implements BeforeInsertListener {

	/**
	 * Path of the zip archive itself; notify's attachmentPath parameter hides this field and means
	 * a subfolder instead.
	 */
	private String attachmentPath = null;
	private ZipInputStream zis = null;
	/**
	 * Column positions of attachment-type fields only, while attachmentFieldNames holds one entry
	 * per column, with "" for unlabelled ones, so it is read by column index.
	 */
	private List<Integer> attachmentFieldIndexes = null;
	private List<String> attachmentFieldNames = null;
	private String[] validHead = null;
	private Form targetForm = null;
	private Logger logger = null;
	/**
	 * Set by start when any column is a webpage field; notify then handles only the first recorded
	 * attachment column.
	 */
	private boolean hasWebpage = false;
	private boolean beforemfd3600001 = false;

	public boolean isBeforemfd3600001() {
		return beforemfd3600001;
	}

	public void setBeforemfd3600001(boolean beforemfd3600001) {
		this.beforemfd3600001 = beforemfd3600001;
	}

	public AttachmentImportListener(String attachmentPath){
		this.attachmentPath = attachmentPath;
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	@Override
	public void notify(int lineNumber, Map<String, ? super Object> line,
			Form targetForm, String[] validHead, String attachmentPath) {
		try {
			if(hasWebpage) {
				zis.getNextEntry();
				String value = (String)line.get(validHead[attachmentFieldIndexes.get(0)]);
				if(value != null) {
					// Example: "/magicflu/html/download/a/b/c.html" keeps "c.html", and if
					// importWebpage returns "p/q" the cell becomes
					// "/magicflu/html/download/<formId>/p/q/c.html".
					if(line.get(validHead[attachmentFieldIndexes.get(0)]).toString().startsWith("/magicflu/html/download")) {
						value = value.substring(value.lastIndexOf("/")+1);

						String folder = importWebpage(zis, SystemConfig.getInstance().getProperty("crawl.base") + "/" + targetForm.getId());

						value = "/magicflu/html/download/" + targetForm.getId()+"/" + folder + "/" + value;

						line.put(validHead[attachmentFieldIndexes.get(0)], value);
					}
				}
				zis.closeEntry();
			} else {
				zis.getNextEntry();
				if(beforemfd3600001) {
					for (int index : attachmentFieldIndexes) {
						zis.getNextEntry();
						String value = (String)line.get(validHead[index]);
						if(value != null) {
							// Only links of this form are shortened to their last segment, e.g.
							// ".../attachments/f1/doc.pdf" becomes "doc.pdf"; other values are
							// written back unchanged.
							if(line.get(validHead[index]).toString().startsWith("/magicflu/html/form/attachments")) {
								value = value.substring(value.lastIndexOf("/")+1);

								importAttachment(zis, SystemConfig.getInstance().getProperty("attachment.base") + "/" + targetForm.getId() + attachmentPath + attachmentFieldNames.get(index));

								line.put(validHead[index], value);
							}
						}
						zis.closeEntry();
					}
				} else {
					for (int index : attachmentFieldIndexes) {
						String value = (String) line.get(validHead[index]);
						// Blank cells take no zip entry, so the archive is expected to hold
						// entries only for rows whose cell has a value.
						if (value == null || value.trim().equals("")) {
							continue;
						}

						ZipEntry ze = zis.getNextEntry();

						String fileName = ze.getName();
						String[] fileNameArray = fileName.split("/");
						fileName = fileNameArray[fileNameArray.length - 1];

						// An entry named "rows/_x" yields the folder name "x".
						if(fileName.startsWith("_")) {
							fileName = fileName.substring(1);
						}

						importAttachment(zis, SystemConfig.getInstance().getProperty("attachment.base") + "/" + targetForm.getId() + attachmentPath + fileName);

						zis.closeEntry();

						line.put(validHead[index], value);
					}
				}
				zis.closeEntry();
			}
		} catch (Exception ex) {
			// Any failure in the row, including a RuntimeException from importWebpage, is logged
			// with the row number at level 2 and the row is still inserted.
			logger.log("第 " + lineNumber + " 行，附件导入失败", 2);
		}
	}

	/**
	 * Writes each following entry as a file under attachementPath, stopping at end of archive or
	 * at a directory entry, which marks the end of this row's group. Errors are printed and
	 * swallowed.
	 */
	protected void importAttachment(ZipInputStream zis, String attachementPath) {
		try {
			(new File(attachementPath)).mkdirs();

			ZipEntry ze = null;
			while ((ze = zis.getNextEntry()) != null) {
				if(ze.isDirectory()) {
					zis.closeEntry();
					break;
				}

				String fileName = ze.getName();
				// Keeps the text after the last "/" or "\", so "a/b\c.txt" gives "c.txt".
				fileName = fileName.substring(Math.max(fileName.lastIndexOf("/"), fileName.lastIndexOf("\\"))+1);

				FileOutputStream fos = new FileOutputStream(attachementPath + "/"
						+ fileName);
				byte[] data = new byte[8192];
				int len = -1;
				while ((len = zis.read(data, 0, 8192)) > -1) {
					fos.write(data, 0, len);
				}
				fos.close();

				zis.closeEntry();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes entries into the directory returned by FileUtil.createWebpage1FileDir and returns
	 * that path's last two "/" segments, for example "p/q" from ".../p/q". Errors are rethrown
	 * unchecked.
	 */
	protected String importWebpage(ZipInputStream zis, String contentPath) {
		try {
			(new File(contentPath)).mkdirs();
			String path = FileUtil.createWebpage1FileDir(contentPath);

			ZipEntry ze = zis.getNextEntry();
			while ((ze = zis.getNextEntry()) != null) {
				if(ze.isDirectory()) {
					zis.closeEntry();
					break;
				}

				String fileName = ze.getName();
				fileName = fileName.substring(Math.max(fileName.lastIndexOf("/"), fileName.lastIndexOf("\\"))+1);

				FileOutputStream fos = new FileOutputStream(path + "/"
						+ fileName);
				byte[] data = new byte[8192];
				int len = -1;
				while ((len = zis.read(data, 0, 8192)) > -1) {
					fos.write(data, 0, len);
				}
				fos.close();

				zis.closeEntry();
			}

			zis.closeEntry();

			String[] parts = path.split("/");
			int len = parts.length;

			return parts[len-2] + "/" + parts[len-1];
		} catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void start() {
		try {
			// find attachment fields
			int fieldIndex = 0;
			attachmentFieldIndexes = new ArrayList<Integer>();
			attachmentFieldNames = new ArrayList<String>();
			for(String fieldLabel : validHead) {
				if(fieldLabel == null) {
					attachmentFieldNames.add("");
					++fieldIndex;
					continue;
				}
				String fieldName = targetForm.fieldNameByLabel(fieldLabel);
				String fieldType = targetForm.fieldType(fieldName);
				if("webpage".equals(fieldType)){
					attachmentFieldIndexes.add(fieldIndex);
					hasWebpage = true;
				} else if("webpage2".equals(fieldType)){
					attachmentFieldIndexes.add(fieldIndex);
				} else if("html".equals(fieldType)){
					attachmentFieldIndexes.add(fieldIndex);
				} else if("attachment".equals(fieldType)){
					attachmentFieldIndexes.add(fieldIndex);
				}
				attachmentFieldNames.add(fieldName);
				++fieldIndex;
			}

			// open content zip stream
			zis = new ZipInputStream(new FileInputStream(this.attachmentPath));

			// Moves past the archive's first entry before any row is read.
			zis.getNextEntry();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void finish() {
		try {
			// The current entry is closed before the stream is closed.
			zis.closeEntry();

			zis.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public String[] getValidHead() {
		return validHead;
	}

	public void setValidHead(String[] validHead) {
		this.validHead = validHead;
	}

	public Form getTargetForm() {
		return targetForm;
	}

	public void setTargetForm(Form targetForm) {
		this.targetForm = targetForm;
	}
}
