/*
 * Runs submitted tasks on one shared thread pool. Around each task it clears per-thread form
 * tracking, and after it the transaction state too, because pool threads are reused.
 */
package com.ixsatec.platform.runtime;

import com.ixsatec.platform.ext.form.pool.FormTracker;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundExecutor {
	private static final BoundedQueuePoolExecutor executor = new BoundedQueuePoolExecutor();

	public static void execute(Runnable r) {
		executor.execute(r);
	}

	static class BoundedQueuePoolExecutor extends ThreadPoolExecutor {
		public BoundedQueuePoolExecutor() {
			// Core size 50 and maximum 100, but the queue is unbounded, so no thread beyond the
			// 50th is created and extra tasks wait in line.
			super(50, 100, 3600L, TimeUnit.SECONDS,
					new LinkedBlockingQueue());
		}

		@Override
		protected void afterExecute(Runnable r, Throwable t) {
			super.afterExecute(r, t);
			TransactionContext.clearThreadLocal();
			FormTracker.clear();
		}
		
		@Override
		protected void beforeExecute(Thread t, Runnable r) {
			super.beforeExecute(t, r);
			FormTracker.clear();
		}
	}

}
