/*
 * Packs a form export into one zip at filePath: the parent's CSV export runs first and leaves its
 * data at filePath. The zip is then built beside it at filePath+"mfd" with meta.xml, data.csv, the
 * attachment file, form.xml and whatever ResourceExporter adds. In finally the CSV and attachment
 * file are deleted and the zip is renamed onto filePath, so callers always look at the same path.
 * Each stage sets a progress status, and any failure marks progress corrupted instead of throwing.
 */
package com.ixsatec.platform.ext.exchange.export;

import com.ixsatec.platform.ext.form.crawl.exchange.ResourceExporter;
import com.ixsatec.platform.util.CloseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MFDWriter extends CSVWriter{
	private String version;
	/**
	 * 返回格式版本号
	 * 
	 * @return
	 */
	public String getVersion(){
		return "3.6.9.0001";
	}
	public void setVersion(String version){
		this.version = version;
	}
	/**
	 * 导出 MFD文件
	 */
	@Override
	public void exportData(){
		try {
			super.beforeExport();
			super.exportData();
			// The zip cannot be written to filePath yet, because the CSV still sits there and is
			// read below.
			ZipOutputStream  ddos = new ZipOutputStream(new FileOutputStream(filePath + "mfd"));
			// An empty prefix puts every entry at the zip root.
			String base ="";
			progress.setStatus("写入元数据...");
			
			byte[] data = ("<mfd><version>" + getVersion() + "</version></mfd>").getBytes();
			ZipEntry ze = new ZipEntry(base+"meta.xml");
			ddos.putNextEntry(ze);
			ddos.write(data);
			ddos.closeEntry();
			progress.setStatus("写入数据...");
			
			ddos.putNextEntry(new ZipEntry(base+"data.csv"));
			FileInputStream fis = new FileInputStream(filePath);
			byte[] buf = new byte[8 * 1024];
			int len = -1;
			// read returns -1 only at end of stream, so the CSV is copied in 8 KB chunks until
			// then.
			while ((len = fis.read(buf)) > -1) {
				ddos.write(buf, 0, len);
				ddos.flush();
			}
			fis.close();
			ddos.closeEntry();
			ddos.flush();
			
			progress.setStatus("写入附件...");
			// The three-argument addFile stores the single file at the attachment path under the
			// fixed entry name "attachments".
			addFile(ddos,this.attachmentListener.getAttachmentPath(),"attachments");
			ddos.flush();
			
			progress.setStatus("写入表单定义...");
			// The record count and the label newFormlabel are set only so that form.xml carries
			// them; the old label is restored right after serialization, so this form object keeps
			// its own label.
			this.form.setRecordCount(totalRecords);
			String oldLabel = this.form.getLabel();
			this.form.setLabel(newFormlabel);
			this.form.synchronizeContent();
			data = this.form.getContext().serialize(form).getBytes();
			this.form.setLabel(oldLabel);
			this.form.synchronizeContent();
			ze = new ZipEntry(base + "form.xml");
			ddos.putNextEntry(ze);
			ddos.write(data);
			ddos.closeEntry();
			ddos.flush();
			
			ResourceExporter re = new ResourceExporter();
			// This must run before ddos.close(), because it writes further entries into the same
			// zip stream.
			re.export(form,filePath,ddos,progress);
			ddos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			this.logger.log(ex.getMessage(),2);
			this.progress.setCorrupted(true);
			this.progress.setStatus(ex.getMessage());
		}finally{
			try{
				 
				// The CSV is deleted before the rename so that the zip can take its place at
				// filePath.
				new File(this.filePath).delete();
				if(this.attachmentListener!=null)
					new File(this.attachmentListener.getAttachmentPath()).delete();
				new File(filePath+"mfd").renameTo(new File(this.filePath));
			}catch(Exception ex){
				ex.printStackTrace();
			}
			// afterExport runs whether the export succeeded or not.
			super.afterExport();
		}
	}
	
	/**
	 * Stores one file under its own base name; errors are printed and not rethrown, so the caller
	 * goes on to its next step.
	 */
	protected void addFile(ZipOutputStream zos, String path) {
		FileInputStream fis = null;
		try {
			File file = new File(path);
			zos.putNextEntry(new ZipEntry(file.getName()));
			fis = new FileInputStream(file);
			byte[] buf = new byte[8 * 1024];
			int len = -1;
			while ((len = fis.read(buf)) > -1) {
				zos.write(buf, 0, len);
				zos.flush();
			}
			zos.closeEntry();
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			CloseHelper.closeInputStream(fis);
		}
	}
	/**
	 * 
	 * @param zos
	 * @param path
	 * @param entryName 名称
	 */
	protected void addFile(ZipOutputStream zos, String path,String entryName) {
		// Same copy as the two-argument form, except the entry is named entryName instead of the
		// file's own name.
		FileInputStream fis = null;
		try {
			File file = new File(path);
			zos.putNextEntry(new ZipEntry(entryName));
			fis = new FileInputStream(file);
			byte[] buf = new byte[8 * 1024];
			int len = -1;
			while ((len = fis.read(buf)) > -1) {
				zos.write(buf, 0, len);
				zos.flush();
			}
			zos.closeEntry();
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			CloseHelper.closeInputStream(fis);
		}
	}
}
