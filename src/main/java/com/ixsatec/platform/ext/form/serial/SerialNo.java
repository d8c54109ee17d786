/*
 * Holds one form's serial counters: an overall counter and day, month and year counters, each with
 * its own digit width. It turns them into zero-padded strings capped at the largest number that
 * width can show. increase steps all four together. decrease undoes that only when the caller's
 * earlier overall value shows that nothing else has increased since. Counters keyed by text live
 * in TextSerial under formId and the text, and are padded with textSNDigits. flush hands this
 * object to SerialNoFactory.modifySerial and then has TextSerial flush the same form.
 */
package com.ixsatec.platform.ext.form.serial;

import java.util.Formatter;

public class SerialNo {
	private String formId;
	
	private String currentDate;
	private Integer daySN;
	private Integer monthSN;
	private Integer yearSN;
	private Integer allSN;
	private Integer daySNDigits;
	private Integer monthSNDigits;
	private Integer yearSNDigits;
	private Integer allSNDigits;	
	private Integer textSNDigits;
	
	/**
	 * Synchronized, unlike getAllSN, so the read waits for any increase or decrease running on
	 * this instance.
	 */
	public synchronized Integer getAllSNInteger() {
		return allSN;
	}
	
	/**
	 * Copies field by field through the setters; the counters are immutable Integers, so changing
	 * the copy's counters leaves this instance unchanged.
	 */
	public SerialNo cloneSerialNo() {
		SerialNo sn = new SerialNo();
		sn.setFormId(this.formId);
		sn.setCurrentDate(this.currentDate);
		sn.setDaySN(this.daySN);
		sn.setMonthSN(this.monthSN);
		sn.setYearSN(this.yearSN);
		sn.setAllSN(this.allSN);
		sn.setDaySNDigits(this.daySNDigits);
		sn.setMonthSNDigits(this.monthSNDigits);
		sn.setYearSNDigits(this.yearSNDigits);
		sn.setAllSNDigits(this.allSNDigits);
		sn.setTextSNDigits(this.textSNDigits);
		return sn;
	}
	
	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public Integer getTextSNDigits() {
		return textSNDigits;
	}

	public void setTextSNDigits(Integer textSNDigits) {
		this.textSNDigits = textSNDigits;
	}

	public Integer getAllSN() {
		return allSN;
	}

	public void setAllSN(Integer allSN) {
		this.allSN = allSN;
	}

	public Integer getAllSNDigits() {
		return allSNDigits;
	}

	public void setAllSNDigits(Integer allSNDigits) {
		this.allSNDigits = allSNDigits;
	}

	public String getCurrentDate() {
		return currentDate;
	}
	public void setCurrentDate(String currentDate) {
		this.currentDate = currentDate;
	}
	public Integer getDaySN() {
		return daySN;
	}
	public void setDaySN(Integer daySN) {
		this.daySN = daySN;
	}
	public Integer getMonthSN() {
		return monthSN;
	}
	public void setMonthSN(Integer monthSN) {
		this.monthSN = monthSN;
	}
	public Integer getYearSN() {
		return yearSN;
	}
	public void setYearSN(Integer yearSN) {
		this.yearSN = yearSN;
	}
	public Integer getDaySNDigits() {
		return daySNDigits;
	}
	public void setDaySNDigits(Integer daySNDigits) {
		this.daySNDigits = daySNDigits;
	}
	public Integer getMonthSNDigits() {
		return monthSNDigits;
	}
	public void setMonthSNDigits(Integer monthSNDigits) {
		this.monthSNDigits = monthSNDigits;
	}
	public Integer getYearSNDigits() {
		return yearSNDigits;
	}
	public void setYearSNDigits(Integer yearSNDigits) {
		this.yearSNDigits = yearSNDigits;
	}
	
	/**
	 * Asks TextSerial for the next value of this form and text and pads it to textSNDigits; with 3
	 * digits, 7 becomes "007" and 1000 is shown as "999". textSNDigits must be set, or intValue
	 * fails on null.
	 */
	public synchronized String increaseText(String text) {
		int val = TextSerial.next(formId, text);
		Formatter formatter = new Formatter();
		int max = (int)Math.pow(10, textSNDigits.intValue()) - 1;
		return formatter.format("%0" + textSNDigits + "d",val > max? max : val).toString();
	}
	
	/**
	 * Rolls back only if the caller's value is known (not -1) and the stored value is exactly one
	 * above it; with prevVal 5, a current 6 is decreased, but 7 means another increase followed
	 * and is left alone.
	 */
	public synchronized void decreaseText(String text,int prevVal) {
		int val = TextSerial.current(formId, text);
		if(prevVal != -1 && (val - prevVal) == 1)
			TextSerial.decrease(formId, text);
	}
	
	public synchronized String currentText(String text){
		int val = TextSerial.current(formId, text);
		Formatter formatter = new Formatter();
		int max = (int)Math.pow(10, textSNDigits.intValue()) - 1;
		return formatter.format("%0" + textSNDigits + "d",val > max? max : val).toString();
	}
	
	/**
	 * Unpadded, so it can be kept and later passed to decreaseText as prevVal.
	 */
	public synchronized int currentTextVal(String text) {
		int val = TextSerial.current(formId, text);
		return val;
	}
	
	/**
	 * Pads and caps a value the caller supplies, without reading or changing any counter.
	 */
	public synchronized String formatText(int textVal) {
		Formatter formatter = new Formatter();
		int max = (int)Math.pow(10, textSNDigits.intValue()) - 1;
		return formatter.format("%0" + textSNDigits + "d",textVal > max? max : textVal).toString();
	}
	
	/**
	 * Each counter is unboxed, so all four must be non-null; the array order is overall, day,
	 * month, year.
	 */
	public synchronized String[] increase() {
		String[] result = new String[4];
		allSN = allSN + 1;
		result[0] = getAllSNString(allSN);
		daySN = daySN + 1;
		result[1] = getDaySNString(daySN);
		monthSN = monthSN + 1;
		result[2] = getMonthSNString(monthSN);
		yearSN = yearSN + 1;
		result[3] = getYearSNString(yearSN);
		return result;
	}
	
	/**
	 * Only allSN is checked; the other three are assumed to have moved with it, so they are
	 * decremented together (prevAllSN 41 with allSN 42 takes every counter down by one).
	 */
	public synchronized void decrease(int prevAllSN) {
		//prevAllSN == -1 表示没有回退过
		if(!(prevAllSN != -1 && (allSN - prevAllSN) == 1))
			return;
		
		allSN = allSN - 1;
		daySN = daySN - 1;
		monthSN = monthSN - 1;
		yearSN = yearSN - 1;		
	}
	
	/**
	 * Formats the same four values in the same order as increase, without changing them.
	 */
	public synchronized String[] current() {
		String[] result = new String[4];
		result[0] = getAllSNString(allSN);
		result[1] = getDaySNString(daySN);
		result[2] = getMonthSNString(monthSN);
		result[3] = getYearSNString(yearSN);
		return result;
	}
	
	/**
	 * Writes this record through the factory before flushing the text counters of the same form.
	 */
	public synchronized void flush() {
		SerialNoFactory.modifySerial(this);
		TextSerial.flush(formId);
	}
	
	/**
	 * The width sets both the pad length and the cap; with 4 digits max is 10^4 - 1 = 9999, so
	 * 12345 becomes "9999" and 7 becomes "0007".
	 */
	private String getAllSNString(int allSN) {
		Formatter formatter = new Formatter();
		int max = (int)Math.pow(10, allSNDigits.intValue()) - 1;
		return formatter.format("%0" + allSNDigits + "d", allSN > max? max : allSN).toString();
	}
	
	private String getDaySNString(int daySN) {
		Formatter formatter = new Formatter();
		int max = (int)Math.pow(10, daySNDigits.intValue()) - 1;
		return formatter.format("%0" + daySNDigits + "d", daySN > max? max : daySN).toString();
	}
	
	private String getMonthSNString(int monthSN) {
		Formatter formatter = new Formatter();
		int max = (int)Math.pow(10, monthSNDigits.intValue()) - 1;
		return formatter.format("%0" + monthSNDigits + "d", monthSN > max? max : monthSN).toString();
	}
	
	private String getYearSNString(int yearSN) {
		Formatter formatter = new Formatter();
		int max = (int)Math.pow(10, yearSNDigits.intValue()) - 1;
		return formatter.format("%0" + yearSNDigits + "d", yearSN > max? max : yearSN).toString();
	}
}
