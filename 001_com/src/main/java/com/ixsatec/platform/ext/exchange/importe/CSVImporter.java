/*
 * Imports an uploaded CSV, optionally zipped, from a storage area into a target form. importData
 * resolves the file under the configured export directory and unpacks a zip to a sibling .csv. It
 * then detects the encoding from the byte-order mark and counts records when the storage area has
 * no count yet. Finally it hands a configured CSVDataSource to a CSVProcessor, which does the
 * actual import. goOn and cancel forward resume and cancel to that processor. Failures mark
 * progress corrupted, and the storage area's context is always closed.
 */
package com.ixsatec.platform.ext.exchange.importe;

import com.ixsatec.platform.ext.exchange.CSVDataSource;
import com.ixsatec.platform.ext.exchange.CSVProcessor;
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
import java.util.Enumeration;
import java.util.List;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

/**
 * 从CSV文件导入数据
 * 
 * 
 * 
 */
public class CSVImporter extends DataImporter {

	private boolean zip = false;
	/**
	 * Path of the CSV actually read: the uploaded file itself, or in zip mode a temporary extract
	 * that is deleted in finally.
	 */
	private String dataPath;
	public boolean isZip() {
		return zip;
	}

	public void setZip(boolean zip) {
		this.zip = zip;
	}

	public void goOn() {
		// processor is only created inside importData, so this relies on an import being under
		// way.
		pause = false;
		this.processor.setPause(false);
	}

	/**
	 * 取消导入
	 */
	public void cancel() {
		// The flag is set even before a processor exists; the processor is only told once it has
		// been created.
		this.canceled = true;
		if (this.processor != null)
			this.processor.cancel();
	}

	/**
	 * 导入数据
	 */
	public void importData() {
		try {
			beforeImport();
			String exportDir = SystemConfig.getInstance().getProperty(
					"form.export");// 导出目录
			String filePath = exportDir + "/" + storageArea.getFile();// 文件路径
			CSVDataSource dataSource = null;
			if (zip) {
				progress.setStatus("开始读取压缩的CSV文件...");
				logger.log("开始读取压缩的CSV文件", 0);
				// The extract goes next to the upload, with ".csv" appended to its name.
				dataPath = filePath + ".csv";
				ZipFile zf = new ZipFile(filePath);
				Enumeration e = zf.getEntries();
				while (e.hasMoreElements()) {
					ZipEntry ze = (ZipEntry) e.nextElement();
					// Only the first non-directory entry is extracted. For a zip holding "d/" and
					// "d/data.csv", "d/data.csv" is written and the loop stops.
					if (!ze.isDirectory()) {
						writeFile(zf.getInputStream(ze), this.dataPath);
						zf.close();
						break;
					}
				}
			} else {
				dataPath = filePath;
			}
			
			FileInputStream fis = new FileInputStream(dataPath);
			// The result may be null; count and the data source then read with the platform
			// default charset.
			String encoding = CSVDataSource.classifyBOM(fis);
			fis.close();

			// A total above -1 means the count is already known. Otherwise the records are counted
			// once and stored back on the storage area.
			if (this.storageArea.getTotalLines() > -1) {
				dataSource = new CSVDataSource(dataPath);
			} else {
				progress.setStatus("正在计算CSV的行数...");
				fis = new FileInputStream(dataPath);
				// count closes this stream through its reader.
				int totalLines = count(fis, encoding);
				this.storageArea.setTotalLines(totalLines);
			}

			dataSource = new CSVDataSource(dataPath);
			dataSource.setEncoding(encoding);
			dataSource.setStartLine(storageArea.getStartLine());
			dataSource.setTotalLines(storageArea.getTotalLines());
			
			// For example, with 100 records and a start line of 150 the import stops here, before
			// any processor is created.
			if (this.storageArea.getTotalLines() < this.storageArea
					.getStartLine()) {
				throw new RuntimeException(
						"CSV文件的起始行超过了CSV数据总行数，请检查后设置正确的起始行，重新上传");
			}
			// The processor writes through the current transaction's connection on behalf of the
			// stored user.
			processor = new CSVProcessor(dataSource, this.targetForm,
					TransactionContext.getConnection(), user, userNo);
			processor.setMappingResult(this.mappingResult);
			processor.setLogger(logger);
			processor.setForce(isForce());
			processor.setIgnoreSystemFields(true);
			processor.setProgress(this.progress);
			processor.setDataImporter(this);
			processor.process();
		} catch (Exception ex) {
			// The full stack trace is only logged when the exception has no message; in that case
			// the status shows a generic fatal-error text instead.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			pw.flush();
			logger.log(ex.getMessage(), 2);
			progress.setCorrupted(true);
			if(ex.getMessage()!=null)
				progress.setStatus(ex.getMessage());
			else{
				progress.setStatus("出现严重错误，导入终止");
				logger.log(sw.toString(), 2);
			}
			
		} finally {
			// Only in zip mode is dataPath a temporary extract, so the uploaded file itself is
			// never deleted here. Deletion errors are ignored so that the context still gets
			// closed.
			afterImport();
			try {
				if (isZip()) {
					new File(this.dataPath).delete();
				}
			} catch (Exception ex) {
			}
			this.storageArea.getContext().close();
		}
	}

	/**
	 * 计算CSV文件的行数
	 * 
	 * @param is
	 * @param encoding
	 *            指定编码
	 * @return
	 * @throws IOException
	 */
	public int count(InputStream is, String encoding) throws IOException {
		// Counts CSV records rather than physical lines, so a quoted field spanning two lines
		// counts once. Closing the reader also closes is.
		int counter = 0;
		List<String> line = null;
		CsvListReader reader = null;
		if (encoding == null) {
			reader = new CsvListReader(new InputStreamReader(is),
					CsvPreference.EXCEL_PREFERENCE);
		} else {
			reader = new CsvListReader(new InputStreamReader(is, encoding),
					CsvPreference.EXCEL_PREFERENCE);
		}
		while ((line = reader.read()) != null) {
			counter++;
		}
		reader.close();
		return counter;
	}

	/**
	 * Copies is to path until end of stream; the caller keeps ownership of is.
	 */
	protected void writeFile(InputStream is, String path) throws IOException {
		FileOutputStream fos = new FileOutputStream(path);
		byte[] data = new byte[8 * 1024];
		int len = -1;
		while ((len = is.read(data, 0, data.length)) > -1) {
			fos.write(data, 0, len);
		}
		fos.close();
	}
}
