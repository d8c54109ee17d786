/*
 * Holds a process-wide flag that RestoreTask sets for the duration of a restore.
 */
package com.ixsatec.platform.ext.backup;

public class SystemLock {

	private static boolean locked = false;

	public static boolean isLocked() {
		return locked;
	}

	public static synchronized void setLocked(boolean locked) {
		SystemLock.locked = locked;
	}
	
}
