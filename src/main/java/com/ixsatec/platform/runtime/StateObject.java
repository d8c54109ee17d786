/*
 * Holds process-wide status flags in AtomicBooleans, so threads can read and set them without
 * locking. The warn and online flags are read back by their getters. isExceeded, isExpired and
 * wrongMachine each compare PlatformManager's invalid cause with INVALID_WRONGMACHINE. needCheck
 * reports whether more hours have passed since PlatformManager's key date than
 * PlatformManager.total() allows.
 */
package com.ixsatec.platform.runtime;

import java.util.concurrent.atomic.AtomicBoolean;

public class StateObject {
	public static String LOCK = "LOCK";
	
	private static AtomicBoolean warn = new AtomicBoolean(false);
	private static AtomicBoolean exceeded = new AtomicBoolean(false);
	private static AtomicBoolean expired = new AtomicBoolean(false);
	private static AtomicBoolean online = new AtomicBoolean(true);
	
	public static boolean isWarn() {
		return warn.get();
	}
	
	public static void setWarn(boolean warn) {
		StateObject.warn.set(warn);
	}
	
	public static boolean isExceeded() {
		return PlatformManager.getInvalidCause() == PlatformManager.INVALID_WRONGMACHINE;
	}
	
	public static void setExceeded(boolean exceeded) {
		StateObject.exceeded.set(exceeded);
	}
	
	public static boolean isExpired() {
		return PlatformManager.getInvalidCause() == PlatformManager.INVALID_WRONGMACHINE;
	}
	
	public static void setExpired(boolean expired) {
		StateObject.expired.set(expired);
	}

	public static boolean isOnline() {
		return online.get();
	}

	public static void setOnline(boolean online) {
		StateObject.online.set(online);
	}
	
	public static boolean wrongMachine() {
		return PlatformManager.getInvalidCause() == PlatformManager.INVALID_WRONGMACHINE;
	}

	public static boolean needCheck() {
		// A key date of 0 means none is set, so no check is needed.
		if(PlatformManager.getKeyDate() == 0)
			return false;
		
		// hours elapsed since the key date
		return (System.currentTimeMillis() - PlatformManager.getKeyDate())
			/1000/3600 > PlatformManager.total();
	}
}
