/*
 * Buffers timestamped log lines per log id in memory, writes them to a file under the export
 * directory in batches, and keeps a bounded list of recent lines for polling. getLogger keeps one
 * instance per id in a static map. startLogging opens the file and must run before the first batch
 * write or finishLogging. finishLogging writes what is left, closes the file and drops the id from
 * the map.
 */
package com.ixsatec.platform.ext.exchange;

import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Logger {
	public static final int DEFAULT_CACHE_SIZE = 30;

	public static final int SUCCESS = 0;

	public static final int IGNORE = 1;

	public static final int ERROR = 2;

	/**
	 * Shared registry keyed by logId. Entries leave it only through finishLogging, so a later
	 * getLogger with the same id builds a new instance.
	 */
	private static ConcurrentMap<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();

	private boolean finish;

	private String logId;

	private int cacheSize = DEFAULT_CACHE_SIZE;

	private int counter;

	private StringBuffer sb = new StringBuffer();

	private List<String> lastLogInfo = new ArrayList<String>();

	private int lastLogCacheSize = 100;

	private OutputStreamWriter osw;

	private String logDir = SystemConfig.getInstance().getProperty(
			"form.export")
			+ "/logs";

	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private Logger(int cacheSize, String logId) {
		this.cacheSize = cacheSize;
		this.logId = logId;
	}

	public static Logger getLogger(int cacheSize, String logId) {
		if (loggers.containsKey(logId)) {
			return loggers.get(logId);
		}
		loggers.put(logId, new Logger(cacheSize, logId));
		return loggers.get(logId);
	}

	public String getLogDir() {
		return logDir;
	}

	public void setLogDir(String logDir) {
		this.logDir = logDir;
	}

	/**
	 * The size check runs before the add, so the list holds at most 101 lines: at 101 the oldest
	 * is dropped and the new one added.
	 */
	private void appendLastLog(String info) {
		synchronized (lastLogInfo) {
			if (lastLogInfo.size() > lastLogCacheSize) {
				lastLogInfo.remove(0);
			}
			lastLogInfo.add(info);
		}
	}

	public void log(String info, int type) {
		try {
			if (info == null || info.trim().equals("")) {
				return;
			}
			String currentTime = sdf.format(new Date()) + ": ";
			sb.append(currentTime + info + "\r\n");
			appendLastLog(currentTime + info + "\r\n");
			// The write happens on the line after cacheSize is reached. With the default 30, the
			// 31st line triggers the write and resets the count.
			counter++;
			if (counter > cacheSize) {
				osw.write(sb.toString());
				osw.flush();
				counter = 0;
				sb.delete(0, sb.length());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void startLogging() {
		try {
			finish = false;
			osw = new OutputStreamWriter(new FileOutputStream(logDir + "/"
					+ logId + ".log"));
			osw.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void finishLogging() {
		try {
			// The finish flag makes repeated calls a no-op, so the buffer is not written again to
			// a closed stream.
			if (!finish) {
				finish = true;
				osw.write(sb.toString());
				osw.close();
				loggers.remove(logId);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns only lines not yet written to the file.
	 */
	public String getLogInfo() {
		return sb.toString();
	}

	/**
	 * Drains the recent list, so each call returns only the lines added since the previous call.
	 */
	public String getLastLogInfo() {
		StringBuffer sb = new StringBuffer();
		synchronized (lastLogInfo) {
			for (String info : lastLogInfo) {
				sb.append(info);
			}
			lastLogInfo.clear();
		}
		return sb.toString();
	}

}
