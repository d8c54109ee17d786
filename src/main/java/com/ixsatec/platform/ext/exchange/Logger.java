/*
 * Writes timestamped progress lines for one import task to a log file and keeps a short in-memory
 * tail of recent lines for polling, with one shared instance per log id held in a static registry.
 * Callers get an instance through getLogger, open the file with startLogging, add lines with log,
 * and close with finishLogging, which writes what is still buffered and drops the id from the
 * registry. Rejected rows go to a separate CSV file through logErrorLine, and flushErrorCsv closes
 * it and returns its path.
 */
package com.ixsatec.platform.ext.exchange;

import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class Logger {
    public static final int DEFAULT_CACHE_SIZE = 30;
    public static final int SUCCESS = 0;
    public static final int IGNORE = 1;
    public static final int ERROR = 2;

    /**
     * Registry of live loggers by log id; an entry stays until finishLogging removes it.
     */
    private static ConcurrentMap<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();
    private boolean finish;
    private String logId;
    private int cacheSize = DEFAULT_CACHE_SIZE;
    private int counter;
    private StringBuffer sb = new StringBuffer();
    private List<String> lastLogInfo = new ArrayList<String>();
    /**
     * The tail list can hold 101 entries, because trimming happens before the add: at size 101 one
     * entry is dropped and the new one brings it back to 101.
     */
    private int lastLogCacheSize = 100;

    private OutputStreamWriter osw;
    private String logDir = SystemConfig.getInstance().getProperty("form.export") + "/logs";
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    CsvListWriter errorCsvWriter = null;

    private Logger(int cacheSize, String logId) {
        this.cacheSize = cacheSize;
        this.logId = logId;
    }

    /**
     * An existing logger is returned as is, so cacheSize only takes effect when the id is first
     * seen.
     */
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

    private synchronized void appendLastLog(String info) {
        if (lastLogInfo.size() > lastLogCacheSize) {
            lastLogInfo.remove(0);
        }
        lastLogInfo.add(info);
    }

    /**
     * Blank or null text is skipped. Lines stay in the buffer until the count goes above
     * cacheSize: with the default of 30, the 31st line writes all 31 and resets the count. The
     * writer must have been opened by startLogging first.
     */
    public void log(String info, int type) {
        try {
            if (info == null || info.trim().equals("")) {
                return;
            }
            String currentTime = sdf.format(new Date()) + ": ";
            sb.append(currentTime + info + "\r\n");
            appendLastLog(currentTime + info + "\r\n");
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
            new java.io.File(logDir).mkdirs();
            // FileOutputStream without append, so an earlier log with the same id is overwritten.
            osw = new OutputStreamWriter(new FileOutputStream(logDir + "/" + logId + ".log"));
            osw.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void finishLogging() {
        try {
            // The flag makes repeated calls harmless, so the buffer is written and the file closed
            // only once per start.
            if (!finish) {
                finish = true;
                osw.write(sb.toString());
                osw.close();
                // Removing the id lets the next getLogger call build a fresh instance.
                loggers.remove(logId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getLogInfo() {
        // Only lines not yet written to the file, since each write clears the buffer.
        return sb.toString();
    }

    public synchronized String getLastLogInfo() {
        StringBuffer sb = new StringBuffer();
        for (String info : lastLogInfo) {
            sb.append(info);
        }
        // Reading drains the tail, so each call returns just the lines added since the previous
        // call.
        lastLogInfo.clear();
        return sb.toString();
    }

    public void logErrorLine(List<String> line, String formLabel, String[] csvHead) {
        try {
            if (errorCsvWriter == null) {
                // Opened lazily on the first error row, under the form.export directory rather
                // than logDir, and the header is written once per opened file.
                errorCsvWriter = new CsvListWriter(new FileWriter(SystemConfig.getInstance().getProperty("form.export") + "/logs/" + formLabel + "_" + logId + ".csv"), CsvPreference.EXCEL_PREFERENCE);
                errorCsvWriter.write(csvHead);
            }
            errorCsvWriter.write(line);
        } catch (Exception ex) {
            if (SystemConfig.getInstance().isDebug())
                ex.printStackTrace();
        }
    }

    public String flushErrorCsv(String formLabel) {
        try {
            if (errorCsvWriter == null) {
                return null;
            }
            // Returns null when no error row was written or when closing fails. The finally block
            // always resets the writer, so a later logErrorLine starts a new file that overwrites
            // this path. The label passed here must match the one used when the rows were logged
            // for the returned path to name the file.
            errorCsvWriter.close();
            errorCsvWriter = null;
            return SystemConfig.getInstance().getProperty("form.export") + "/logs/" + formLabel + "_" + logId + ".csv";

        } catch (Exception ex) {
            if (SystemConfig.getInstance().isDebug())
                ex.printStackTrace();
            return null;
        } finally {
            errorCsvWriter = null;
        }

    }
}
