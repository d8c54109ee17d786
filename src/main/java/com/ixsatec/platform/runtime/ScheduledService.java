package com.ixsatec.platform.runtime;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * 后台守护任务共用的调度器
 */
public class ScheduledService {

	public static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(2, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ScheduledService");
			t.setDaemon(true);
			return t;
		}
	});
}
