/*
 * Gathers the attachment files of exported records into one zip archive in the export directory,
 * driven through the BeforeExportListener callbacks. start finds the columns whose form field type
 * carries files and opens the archive. notify is called for each record line and adds that
 * record's files under attachments/<id>/. finish closes the archive and must come last so the zip
 * is completed. Paths built from record values are checked to lie inside the configured base
 * before they are read.
 */
package com.ixsatec.platform.ext.exchange.export;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppendAttachmentListener implements BeforeExportListener {

	private String attachmentPath;

	private ZipOutputStream zos;

	/**
	 * Position of the "id" column in each line, set by start.
	 */
	private int IDIndex;

	private List<Integer> attachmentIndexes;

	private Form sourceForm;

	private List<String> selectedFieldNames;

	/**
	 * Set when any selected field has type webpage. notify then zips only that field's crawl
	 * directory and ignores the other attachment columns.
	 */
	private boolean hasWebpage1 = false;

	private int webpageIndex;
	
	public Form getSourceForm() {
		return sourceForm;
	}

	public void setSourceForm(Form sourceForm) {
		this.sourceForm = sourceForm;
	}

	public List<String> getSelectedFieldNames() {
		return selectedFieldNames;
	}

	public void setSelectedFieldNames(List<String> selectedFieldNames) {
		this.selectedFieldNames = selectedFieldNames;
	}

	public String getAttachmentPath() {
		return attachmentPath;
	}

	public void setAttachmentPath(String attachmentPath) {
		this.attachmentPath = attachmentPath;
	}

	public void finish() {
		try {
			zos.closeEntry();
			zos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Uses the sourceForm and selectedFieldNames parameters rather than the fields set by the
	 * setters. If no column is named "id", IDIndex is -1, so line.get throws; the error is printed
	 * and nothing is added for the record.
	 */
	public void notify(List<String> line, Form sourceForm, List<String> selectedFieldNames, String recordAttachmentPath) {
		try {
			String id = line.get(IDIndex);
			if(!hasWebpage1){
				zos
				.putNextEntry(new ZipEntry("attachments/" + id + "/"));
				for (int index : attachmentIndexes) {
					String value = line.get(index);
					if (value == null || value.trim().equals("")) {
						continue;
					}
					// A value with this URL prefix points at a stored file. The rest of the value
					// is resolved under attachment.base, and the file's parent directory is zipped
					// under the field name prefixed with "_".
					if(value.startsWith("/magicflu/html/form/attachments")){
						value=value.substring("/magicflu/html/form/attachments".length());
						String attachmentBase=SystemConfig.getInstance().getProperty("attachment.base");
						File file=new File(attachmentBase+value);
						// Values that resolve outside attachment.base are skipped.
						if(!isWithinBase(attachmentBase, file)){
							continue;
						}
						
						value=file.getParent();
						addAttachmentFieldDir(zos, value, "attachments/" + id, "_"
								+ selectedFieldNames.get(index));
					}else{
						// Other values rebuild the directory path from attachment.base, the form
						// id, recordAttachmentPath and the field name. Only the separator after
						// the base is added here.
						value = SystemConfig.getInstance().getProperty(
						"attachment.base")
						+ "/"
						+ sourceForm.getId()
						+ recordAttachmentPath
						+ selectedFieldNames.get(index);

						addAttachmentFieldDir(zos, value, "attachments/" + id,
								selectedFieldNames.get(index));
					}
				}
				zos.closeEntry();
			}else{
				zos
				.putNextEntry(new ZipEntry("attachments/" + id + "/"));
				
				String value=line.get(webpageIndex);//assume only 1 webpage1 field.
				// Only values under the download prefix are mapped into crawl.base. Their
				// containing directory is added under attachments/<id>/<directory name>.
				if(value!=null && value.startsWith("/magicflu/html/download")){
					value=value.substring("/magicflu/html/download".length());
					String crawlBase=SystemConfig.getInstance().getProperty("crawl.base");
					File file=new File(crawlBase+value);
					
					if(isWithinBase(crawlBase, file)){
						value=file.getParent();
						addDir(zos, value, "attachments",id);
					}
				}
				zos.closeEntry();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void start() {
		try {
			// Field names are matched against the lower-case "id".
			IDIndex = selectedFieldNames.indexOf("ID".toLowerCase());
			attachmentIndexes = new ArrayList<Integer>();
			int index = 0;
			for (String fieldName : selectedFieldNames) {
				if ("webpage".equals(sourceForm
						.fieldType(fieldName))) {
					attachmentIndexes.add(index);
					// With several webpage fields, the last one's index is kept.
					webpageIndex=index;
					hasWebpage1=true;
				}else if ("webpage2".equals(sourceForm
						.fieldType(fieldName))) {
					attachmentIndexes.add(index);
				}else if ("html".equals(sourceForm
						.fieldType(fieldName))) {
					attachmentIndexes.add(index);
				}else if("attachment".equals(sourceForm.fieldType(fieldName))){
					attachmentIndexes.add(index);
				}
				index++;
			}
			// The archive gets a random UUID name, so exports writing to the same directory get
			// separate files. Callers read the final path through getAttachmentPath.
			attachmentPath = UUID.randomUUID().toString();
			String exportDir = SystemConfig.getInstance().getProperty(
			"form.export");
			attachmentPath = exportDir + "/" + attachmentPath;
			//create combined attachments zip in export dir
			zos = new ZipOutputStream(new FileOutputStream(attachmentPath));
			zos.putNextEntry(new ZipEntry("attachments/"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The separator added to the
	 * prefix stops a sibling such as /data/att2 from matching the base /data/att. A value like
	 * "/../etc/x" under /data/att resolves to /data/etc/x and is rejected.
	 */
	private static boolean isWithinBase(String base, File file) throws IOException {
		String basePath = new File(base + "/").getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	protected void addAttachmentDir(ZipOutputStream zos, String path,
			String root, String recordId) {
		try {
			File dir = new File(path);
			String base = root + "/" + recordId;
			// listFiles returns null when the path is missing or is not a directory. In that case
			// only the end marker is written.
			File[] files = dir.listFiles();
			if (files != null)
				for (File file : files) {
					zos.putNextEntry(new ZipEntry(base + "/" + file.getName()));

					FileInputStream fis = new FileInputStream(file);
					byte[] buf = new byte[8192];
					int len = -1;
					while ((len = fis.read(buf)) > -1) {
						zos.write(buf, 0, len);
						zos.flush();
					}
					zos.closeEntry();
				}
			// Each record directory ends with an empty "end/" entry that marks its close.
			zos.putNextEntry(new ZipEntry(base + "/end/"));
			zos.closeEntry();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes parent/entryName/, then each file directly inside path, then parent/entryName/end/.
	 * The contents of subdirectories are not walked.
	 */
	protected void addAttachmentFieldDir(ZipOutputStream zos, String path,
			String parent, String entryName) {
		try {
			File dir = new File(path);
			String base = parent + "/" + entryName + "/";// entry recordid/field/
			zos.putNextEntry(new ZipEntry(base));
			File[] files = dir.listFiles();
			if (files != null)
				for (File file : files) {
					zos.putNextEntry(new ZipEntry(base + file.getName()));

					FileInputStream fis = new FileInputStream(file);
					try {
						byte[] buf = new byte[8192];
						int len = -1;
						while ((len = fis.read(buf)) > -1) {
							zos.write(buf, 0, len);
							zos.flush();
						}
					} finally {
						fis.close();
					}
					zos.closeEntry();
				}
			zos.putNextEntry(new ZipEntry(base + "end/"));// put end
			zos.closeEntry();
			zos.closeEntry();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void addDir(ZipOutputStream zos, String path, String root,String recordId) {
		try {
			File dir = new File(path);
			// Names the archive folder after the last path element, giving root/recordId/dirName.
			String base = root + "/" + recordId+"/"+dir.getName();
			zos.putNextEntry(new ZipEntry(base + "/"));
			File[] files = dir.listFiles();
			if (files != null)
				for (File file : files) {
					zos.putNextEntry(new ZipEntry(base + "/" + file.getName()));

					FileInputStream fis = new FileInputStream(file);
					try {
						byte[] buf = new byte[8192];
						int len = -1;
						while ((len = fis.read(buf)) > -1) {
							zos.write(buf, 0, len);
							zos.flush();
						}
					} finally {
						fis.close();
					}
					zos.closeEntry();
				}
			zos.putNextEntry(new ZipEntry(base + "/end/"));
			zos.closeEntry();
			zos.closeEntry();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
