/*
 * Holds the shared state of a long-running import: record total, success and fail counters, status
 * text, pause code, finished and corrupted flags, and a start timestamp. Workers bump counters
 * through the synchronized increase methods, while a poller reads them. The poller also asks for
 * elapsed and estimated remaining time as hours, minutes and seconds text.
 */
package com.ixsatec.platform.ext.exchange;

public class Progress {

	private String status;

	private int totalRecords;

	private int successCounter;
	
	private int failCounter;
	
	private boolean finished = false;
	
	private boolean corrupted = false;

	private long startTime;

	private int pause = 0;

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
		successCounter++;
		return successCounter;
	}
	
	public synchronized int increaseFail() {
		failCounter++;
		return failCounter;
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

	public void start() {
		startTime = System.currentTimeMillis();
	}

	public synchronized String getConsumedTime() {
		// If start was never called, elapsed time reads as zero.
		long consumedTime = 0;
		if (startTime != 0)
			consumedTime = System.currentTimeMillis() - startTime;

		return this.toTime(consumedTime);
	}

	private String toTime(long timeSpan) {
		// Example: 3,723,000 ms gives 1 hour, 2 minutes and 3 seconds, shown as 1：02：03 with
		// full-width colons; hours are not zero-padded.
		long hours = timeSpan / 1000 / 3600;
		long minutes = (timeSpan - hours * 3600 * 1000) / 1000 / 60;

		long seconds = (timeSpan - hours * 3600 * 1000 - minutes * 60 * 1000) / 1000;

		return hours + "："
		+ (minutes<10?("0"+minutes):minutes) + "："
		+ (seconds<10?("0"+seconds):seconds);
	}

	public synchronized String getEstimateLeftTime() {
		// Estimate is average time per processed record times records left: 10 records in 5,000 ms
		// is 500 ms each, so with 100 in total the result is 45,000 ms, or 0：00：45. Before any
		// record is counted, a fixed placeholder text is returned, which also avoids dividing by
		// zero.
		if(successCounter+failCounter==0)return "正在计算";
		long consumedTimePerLine = (System.currentTimeMillis() - startTime)
				/ (successCounter+failCounter);
		long leftTime = (totalRecords - (successCounter+failCounter))
				* consumedTimePerLine;
		return toTime(leftTime);
	}
}
