/*
 * Builds an MFD archive by wrapping the CSV written by the parent class in a zip. The zip holds
 * meta.xml with the version and domain settings, data.csv, an optional attachments entry, form.xml
 * with the serialized form definition, and resources added by ResourceExporter. It is built at
 * filePath plus mfd and then copied over filePath, so the archive replaces the plain CSV under the
 * original name. With multiple unset, this class runs beforeExport and afterExport itself; with it
 * set, neither runs, and the form rather than the form view is serialized.
 */
package com.ixsatec.platform.ext.exchange.export;

import com.ixsatec.platform.ext.form.crawl.exchange.ResourceExporter;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

public class MFDWriter extends CSVWriter{
	
	private String version;
	private boolean multiple;
	
	public boolean isMultiple() {
		return multiple;
	}
	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}
	/**
	 * Returns a fixed string whatever setVersion stored; this is the value written into meta.xml.
	 */
	public String getVersion() {
		return "5.7.4.0002";
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	@Override
	public void exportData() {
		try{
			if (!multiple)
				super.beforeExport();
			
			super.exportData();
		
			// The parent's CSV must already be complete at filePath, since it is streamed into
			// data.csv below.
			ZipOutputStream ddos = new ZipOutputStream(new FileOutputStream(filePath + "mfd"));
			// 除去root目录
			String base = "";
			progress.setStatus("写入元数据...");
			StringBuffer sb = new StringBuffer();
			sb.append("<mfd><version>" + this.getVersion() + "</version>");
			sb.append("<domainName>" + SystemConfig.getInstance().getProperty("domainName") + "</domainName>");
			sb.append("<domainServer>" + SystemConfig.getInstance().getProperty("domainServer") + "</domainServer>");
			sb.append("</mfd>");
			byte[] data = sb.toString().getBytes();
			ZipEntry ze = new ZipEntry(base + "meta.xml");
			ddos.putNextEntry(ze);
			ddos.write(data);
			ddos.closeEntry();
			progress.setStatus("写入数据...");
			ddos.putNextEntry(new ZipEntry(base + "data.csv"));
			FileInputStream fis = new FileInputStream(filePath);
			byte[] buf = new byte[8192];
			int len = -1;
			while ((len = fis.read(buf)) > -1) {
				ddos.write(buf, 0, len);
				ddos.flush();
			}
			fis.close();
			ddos.closeEntry();
			ddos.flush();
			if (attachmentListener != null) {
				progress.setStatus("写入附件...");
				// The attachment bundle goes in under the fixed entry name attachments, and its
				// source file is deleted in the finally block.
				this.addFile(ddos, attachmentListener.getAttachmentPath(), "attachments");
				ddos.flush();
			}
			progress.setStatus("写入表单定义...");
			if (multiple) {
				data = ExportFormUtil.serialize(form, newFormlabel, true).getBytes();
			} else {
				data = ExportFormUtil.serialize(formView, newFormlabel, true).getBytes();
			}
			ze = new ZipEntry(base + "form.xml");
			ddos.putNextEntry(ze);
			ddos.write(data);
			ddos.closeEntry();
			ddos.flush();
			ResourceExporter re = new ResourceExporter();
			re.export(form, filePath, ddos, progress);

			ddos.close();

		}catch(Exception ex){
			ex.printStackTrace();
			logger.log(ex.getMessage(), 2);
			progress.setCorrupted(true);
			progress.setStatus(ex.getMessage());
		}finally{
			// Runs whether or not the export failed; a copy error is only printed, and afterExport
			// still runs.
			try{
				if (attachmentListener != null)
					new File(attachmentListener.getAttachmentPath()).delete();
				FileUtils.copyFile(new File(filePath + "mfd"), new File(filePath));
				new File(filePath + "mfd").delete();
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
			if (!multiple)
				super.afterExport();
		}
	}
	/**
	 * Stores the file under its own base name. Read and write errors are printed and swallowed,
	 * and the input stream is closed either way.
	 */
	protected void addFile(ZipOutputStream zos, String path) {
		FileInputStream fis = null;
		try {
			File file = new File(path);
			zos.putNextEntry(new ZipEntry(file.getName()));
			fis = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int len = -1;
			while ((len = fis.read(buf)) > -1) {
				zos.write(buf, 0, len);
				zos.flush();
			}
			zos.closeEntry();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			CloseHelper.closeInputStream(fis);
		}

	}
	/**
	 * Same as the two-argument form, but with a caller-chosen entry name instead of the file's
	 * base name.
	 */
	protected void addFile(ZipOutputStream zos, String path, String entryName) {
		FileInputStream fis = null;
		try {
			File file = new File(path);
			zos.putNextEntry(new ZipEntry(entryName));
			fis = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int len = -1;
			while ((len = fis.read(buf)) > -1) {
				zos.write(buf, 0, len);
				zos.flush();
			}
			zos.closeEntry();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			CloseHelper.closeInputStream(fis);
		}

	}
	

}
