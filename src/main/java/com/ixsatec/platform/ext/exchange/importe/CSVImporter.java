/*
 * Imports a CSV named by the storage area, found in the form.export directory, into the target
 * form; in zip mode the first file entry of the archive is first extracted to a sibling ".csv"
 * file. The encoding is detected, falling back to the platform default, and records are counted
 * when the storage area has no total yet. A CSVDataSource with the start line and total then goes
 * to a CSVProcessor configured from this importer's settings. The finally block runs afterImport,
 * deletes any extracted copy and closes the storage area's context.
 */
package com.ixsatec.platform.ext.exchange.importe;

import com.ixsatec.platform.ext.exchange.CSVDataSource;
import com.ixsatec.platform.ext.exchange.CSVProcessor;
import com.ixsatec.platform.ext.exchange.CharsetDetector;
import com.ixsatec.platform.helper.MessageBundle;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.List;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

public class CSVImporter extends DataImporter {

	/**
	 * Set by createImporter for any type code other than MFD, CSV or FORMCSV; makes importData
	 * treat the stored file as an archive.
	 */
	private boolean zip = false;
	
	/**
	 * Path of the CSV actually read; in zip mode this is an extracted copy that the finally block
	 * deletes.
	 */
	private String dataPath;
	
	public boolean isZip() {
		return zip;
	}

	public void setZip(boolean zip) {
		this.zip = zip;
	}
	
	@Override
	public void goOn() {
		// Unlike the base version this also resumes the processor, so it expects importData to
		// have created one.
		this.pause = false;
		this.processor.setPause(false);
	}
	
	@Override
	public void cancel() {
		// The processor exists only once importData has built it, hence the null check.
		this.canceled = true;
		if (processor != null)
			this.processor.cancel();
	}

	@Override
	public void importData() {
		try{
			this.beforeImport();
			String exportDir = SystemConfig.getInstance().getProperty("form.export");
			String filePath = exportDir + "/" + storageArea.getFile();
			CSVDataSource dataSource = null;
			if (this.zip) {
				progress.setStatus(MessageBundle.getMessage("importe.startProcessCsv", TransactionContext.getCurrentI18N()));
				logger.log(MessageBundle.getMessage("importe.startProcessCsv", TransactionContext.getCurrentI18N()), 0);
				// For example a stored file exports/a.zip is extracted to exports/a.zip.csv.
				dataPath = filePath + ".csv";
				ZipFile zf = new ZipFile(filePath);
				Enumeration e = zf.getEntries();
				ZipEntry ze = null;
				while (e.hasMoreElements()){
					ze = (ZipEntry)e.nextElement();
					// Only the first file entry is written out and the loop stops after it; with
					// no file entry, dataPath is never created and opening it below throws.
					if (!ze.isDirectory())
					{
						this.writeFile(zf.getInputStream(ze), dataPath);
				
						zf.close();
						break;
						
					}
				}
			} else {
				dataPath = filePath;
			}
			
			FileInputStream fis = new FileInputStream(dataPath);
			// This stream serves only for detection and is closed next; counting opens a new one.
			String encoding = CharsetDetector.detect(fis);
			if (encoding == null)
				encoding = Charset.defaultCharset().name();
			fis.close();
			
			if (this.storageArea.getTotalLines() > -1){
				//已经指定行数的，不再重新计算总行数
			    dataSource = new CSVDataSource(dataPath);
		    } else {
			     progress.setStatus(MessageBundle.getMessage("importe.countLines", TransactionContext.getCurrentI18N()));
			     fis = new FileInputStream(dataPath);
			     
			     // Counts parsed records, so a quoted field spanning several lines counts once,
			     // and a header row counts like any other record.
			     int totalLines = this.count(fis,encoding);
			     this.storageArea.setTotalLines(totalLines);
		    }
			dataSource = new CSVDataSource(dataPath);
			
			dataSource.setEncoding(encoding);
			dataSource.setStartLine(this.storageArea.getStartLine());
			dataSource.setTotalLines(this.storageArea.getTotalLines());
			// For example a start line of 10 with 5 total lines aborts here, before any processor
			// is built.
			if (this.storageArea.getTotalLines() < this.storageArea.getStartLine()){
				throw new RuntimeException(MessageBundle.getMessage("importe.lineInvalid", TransactionContext.getCurrentI18N()));			
			}
			processor = new CSVProcessor(dataSource, targetForm, TransactionContext.getConnection(), user, userNo);
			
			processor.setMappingResult(mappingResult);
			processor.setLogger(logger);
			processor.setForce(this.isForce());
			processor.setKeepCreator(super.isKeepCreator());
			processor.setKeepTime(super.isKeepTime());
			// System fields are always ignored for this import, whatever the caller configured.
			processor.setIgnoreSystemFields(true);
			processor.setProgress(progress);
	        processor.setDataImporter(this);
	        processor.setMainFormId(super.getMainFormId());
	        processor.setMainRecordId(super.getMainRecordId());
	        processor.setReferenceFieldName(super.getReferenceFieldName());
			processor.process();
			
		} catch (Exception ex) {
			// The stack trace is captured as text but logged only when the exception has no
			// message, in which case a generic termination status is shown instead.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			pw.flush();
			logger.log(ex.getMessage(), 2);
			progress.setCorrupted(true);
			if (ex.getMessage() != null){
				progress.setStatus(ex.getMessage());
			} else {
				progress.setStatus(MessageBundle.getMessage("importe.importTerminate", TransactionContext.getCurrentI18N()));
			    logger.log(sw.toString(), 2);
			}
			// The finally block still runs after this return.
			return;
		} finally {
			this.afterImport();
			try{
			    // Deletion errors are swallowed so the storage area context still gets closed.
			    if (this.isZip()) {
			    	new File(dataPath).delete();
			    }
			} catch (Exception ex) {
			}
			this.storageArea.getContext().close();
		}
	}
	
	/**
	 * Reads the stream with Excel CSV rules and returns how many records it holds; a null encoding
	 * uses the platform default charset, and closing the reader also closes the stream.
	 */
	public int count(InputStream is, String encoding) throws IOException {
		int counter = 0;
		List<String> line = null;
		CsvListReader reader = null;
		if (encoding == null){
			reader = new CsvListReader(new InputStreamReader(is), CsvPreference.EXCEL_PREFERENCE);
		} else {
			reader = new CsvListReader(new InputStreamReader(is, encoding), CsvPreference.EXCEL_PREFERENCE);
		}
		while ((line = reader.read()) != null)
		{
			counter ++;
		}
		reader.close();
		return counter;
	}
	
	/**
	 * Copies the stream to path in 8 KiB chunks until end of input, replacing any existing file;
	 * the input stream is left open for the caller.
	 */
	protected void writeFile(InputStream is, String path) throws IOException{
		FileOutputStream fos = new FileOutputStream(path);
		byte[] data = new byte[8 * 1024];
		int len = -1;
		while ((len = is.read(data,0,8*1024)) > -1){
			fos.write(data,0,len);
		}
		fos.close();
	}	
}
