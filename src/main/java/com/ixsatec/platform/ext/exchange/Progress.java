/*
 * Tracks one task's progress: a total set up front, success and fail counters bumped as records
 * are handled, and elapsed and remaining time rendered as hours：mm：ss. reset() or start() stamps
 * startTime and should run before timing is read. Counters, status and the time getters are
 * synchronized; the total, flags and pause are not.
 */
package com.ixsatec.platform.ext.exchange;

/**
 * 各个任务自己的进度
 *
 */
public class Progress {
    //运行状态描述
    private String status;
    //全部任务数
    private int totalRecords;
    //完成的任务数
    private int successCounter;

    //失败的任务数
    private int failCounter;
    //是否已全部完成
    private boolean finished = false;

    //是否全部出错
    private boolean corrupted = false;

    //开始时间
    private long startTime;


    private boolean multiple = false;
    //如果需要暂停，这个变量会有值，0-进行中 1-已暂停
    private int pause = 0;

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public boolean isCorrupted() {
        return corrupted;
    }

    public void setFailCounter(int failCounter) {
        this.failCounter = failCounter;
    }

    public void setCorrupted(boolean corrupted) {
        this.corrupted = corrupted;
    }

    public int getPause() {
        return pause;
    }

    public void setPause(int pause) {
        this.pause = pause;
    }

    public int getTotalRecords() {
        return totalRecords;
    }

    public void setTotalRecords(int totalRecords) {
        this.totalRecords = totalRecords;
    }

    public synchronized int getSuccessCounter() {
        return successCounter;
    }

    public synchronized int getFailCounter() {
        return failCounter;
    }

    public synchronized int increaseSuccess() {
        return ++this.successCounter;
    }

    public synchronized int increaseFail() {
        return ++this.failCounter;
    }


    public synchronized String getStatus() {
        return status;
    }

    public synchronized void setStatus(String status) {
        this.status = status;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Clears counters, total and flags and restamps the start; status, pause and multiple keep
     * their values.
     */
    public void reset() {
        this.totalRecords = 0;
        this.successCounter = 0;
        this.failCounter = 0;
        this.finished = false;
        this.corrupted = false;
        this.startTime = System.currentTimeMillis();
    }

    public void start() {
        this.startTime = System.currentTimeMillis();
    }

    public synchronized String getConsumedTime() {
        long consumedTime = 0;
        // A zero startTime means neither start() nor reset() ran, so elapsed time is reported as
        // 0：00：00.
        if (startTime != 0) {
            consumedTime = System.currentTimeMillis() - startTime;
        }
        return toTime(consumedTime);
    }

    /**
     * Splits milliseconds into whole hours, minutes and seconds, padding minutes and seconds to
     * two digits but not hours, joined by full-width colons; e.g. 3,725,000 ms gives 1 hour,
     * 125,000 ms left, so 2 minutes and 5 seconds: "1：02：05".
     */
    private String toTime(long timeSpan) {
        long hours = timeSpan / 1000 / 3600;
        long minutes = (timeSpan - hours * 3600 * 1000) / 1000 / 60;
        long seconds = (timeSpan - hours * 3600 * 1000 - minutes * 60 * 1000) / 1000;
        return hours + "：" + (minutes < 10 ? ("0" + minutes) : minutes) + "：" + (seconds < 10 ? ("0" + seconds) : seconds);
    }

    public synchronized String getEstimateLeftTime() {
        // Nothing processed yet, so there is no per-record rate and the division below would be by
        // zero.
        if (successCounter + failCounter == 0)
            return "正在计算";
        // Average milliseconds per record counts failures as well as successes; e.g. 10 records in
        // 20,000 ms is 2,000 ms each, and with 100 in total, 90 × 2,000 = 180,000 ms gives
        // "0：03：00".
        long consumedTimePerLine = (System.currentTimeMillis() - startTime) / (successCounter + failCounter);
        long leftTime = (totalRecords - (successCounter + failCounter)) * consumedTimePerLine;

        return toTime(leftTime);
    }
}
