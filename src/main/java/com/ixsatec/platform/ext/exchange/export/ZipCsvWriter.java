/*
 * Turns the CSV that the parent writer produces at filePath into a zip archive with one entry
 * named data.csv. The archive is built at filePath plus "tmp". The plain file is then deleted and
 * the archive renamed onto the original path. Any failure marks the progress corrupted with the
 * exception message, and afterExport runs either way.
 */
package com.ixsatec.platform.ext.exchange.export;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipCsvWriter extends PostProcessCSVWriter {

	@Override
	public void exportData() {
		try {
			super.beforeExport();
			super.exportData();
			FileOutputStream fos = new FileOutputStream(filePath + "tmp");
			ZipOutputStream zos = new ZipOutputStream(fos);
			ZipEntry ze = new ZipEntry("data.csv");
		    zos.putNextEntry(ze);
		    FileInputStream fis = new FileInputStream(filePath);
		    byte[] buf = new byte[8 * 1024];
		    int len = -1;
		    while((len = fis.read(buf)) > -1) {
		    	zos.write(buf, 0, len);
		    	zos.flush();
		    }
		    fis.close();
		    zos.closeEntry();
		    zos.close();
		    // The delete comes first so the rename can take the original name; renameTo can fail
		    // when the target already exists.
		    new File(filePath).delete();
		    new File(filePath + "tmp").renameTo(new File(filePath));
			
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.log(ex.getMessage(), 2);
			progress.setCorrupted(true);
			progress.setStatus(ex.getMessage());
			return;
		} finally {
			super.afterExport();
		}
	}

}
