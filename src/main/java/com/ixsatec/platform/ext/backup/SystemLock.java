/*
 * Holds four process-wide flags (lock, restore, backup and upgrade), each in its own static
 * AtomicBoolean, so that every thread sees the latest value.
 */
package com.ixsatec.platform.ext.backup;

import java.util.concurrent.atomic.AtomicBoolean;

public class SystemLock {

	/**
	 * All flags start false. Each setter overwrites its flag unconditionally, and no method tests
	 * and sets a flag in one step.
	 */
	private static AtomicBoolean locked = new AtomicBoolean(false);
	
	private static AtomicBoolean restoring = new AtomicBoolean(false);
	
	private static AtomicBoolean backuping = new AtomicBoolean(false);
	
	private static AtomicBoolean upgrading = new AtomicBoolean(false);
	
	public static boolean isLocked() {
		return locked.get();
	}
	
	public static void setLocked(boolean lock) {
		locked.set(lock);
	}

	public static boolean isRestoring() {
		return restoring.get();
	}

	public static void setRestoring(boolean rs) {
		restoring.set(rs);
	}

	public static boolean isBackuping() {
		return backuping.get();
	}

	public static void setBackuping(boolean bp) {
		backuping.set(bp);
	}

	public static boolean isUpgrading() {
		return upgrading.get();
	}

	public static void setUpgrading(boolean upgrade) {
		upgrading.set(upgrade);
	}	
}
