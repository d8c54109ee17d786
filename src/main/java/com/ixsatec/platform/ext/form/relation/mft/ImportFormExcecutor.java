/*
 * Runs form-import tasks on a background thread and keeps each one in a static map under its task
 * id, so later requests can look up, cancel or drop it by that id. A task is added to the map only
 * when its background job starts. Until then, getTask returns null and cancel does nothing for
 * that id.
 */
package com.ixsatec.platform.ext.form.relation.mft;

import com.ixsatec.platform.ext.form.relation.mft.progress.ImportFormTask;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.BackgroundExecutor;
import com.ixsatec.platform.runtime.TransactionContext;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ImportFormExcecutor {
	private static ConcurrentMap<String,ImportFormTask> tasks = new ConcurrentHashMap<String,ImportFormTask>();
	public static void execute(final ImportFormTask it,final String taskId,final SecurityContext securityContext) {
		BackgroundExecutor.execute(new Runnable(){

			@Override
			public void run() {
				try {
					TransactionContext.setSecurityContext(securityContext);
					tasks.put(taskId, it);
					it.importForms();
				} catch (Exception ex) {
					// Failures are only printed here, so the caller gets no error back.
					ex.printStackTrace();
				}
			}
			
		});
		
	}
	
	public static void cancel(String taskId) {
		if (tasks.containsKey(taskId)) {
			tasks.get(taskId).cancel();
			tasks.remove(taskId);
		}
		
	}
	
	public static void remove(String taskId) {
		tasks.remove(taskId);
	}
	
	public static ImportFormTask getTask(String taskId) {
		return tasks.get(taskId);
	}
}
