/*
 * Builds an import/export log as an HTML page held in memory, and writes it in chunks to a file
 * under the configured export directory's logs folder once a log file name is set. log appends
 * lines and flushes the unwritten part. finishLogging closes the body and the file.
 */
package com.ixsatec.platform.ext.form.export;

import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/**
 * 导入、导出日志
 * 
 * 
 */
public class ImportLog {

	StringBuffer sb = new StringBuffer();

	private String exportDir = SystemConfig.getInstance()
			.getProperty("form.export");

	private String logFile;

	private OutputStreamWriter osw;
	
	private boolean isFinish=false;

	/**
	 * Count of buffer characters already written to the file; the unwritten tail is
	 * sb.substring(written).
	 */
	private int written = 0;

	public ImportLog() {
		sb.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body>");
	}
	
	public boolean isFinish() {
		return isFinish;
	}

	public void setFinish(boolean isFinish) {
		this.isFinish = isFinish;
	}

	public String getLogFile() {
		return logFile;
	}

	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}

	public void log(String info) {

		try {
			sb.append(info + "<br/>\r\n");
			// The file opens on the first log call after a non-blank name is set. Lines logged
			// earlier are still written, because written starts at 0.
			if (logFile != null && !logFile.trim().equals("") && osw == null) {
				osw = new OutputStreamWriter(new FileOutputStream(exportDir
						+ "/logs/" + logFile), "UTF-8");
			}
			if (osw != null && sb.length() - written > 8192) {
				osw.write(sb.substring(written));
				written = sb.length();
				osw.flush();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void finishLogging() {
		try {
			isFinish=true;
			// If no file was ever opened, the closing tag is skipped, so getLogInfo returns the
			// page without it.
			if (osw != null) {
				sb.append("</body>");
				osw.write(sb.substring(written));
				written = sb.length();
				osw.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public String getLogInfo() {
		return sb.toString();
	}

}
