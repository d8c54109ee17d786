/*
 * Runs exporters on a background thread and keeps a static map from task id to exporter, so a
 * later request can look up or cancel a running job. execute installs the caller's security
 * context and locale on the worker thread, and always clears thread-local state, the selector and
 * the transaction context afterwards.
 */
package com.ixsatec.platform.ext.exchange.export;

import com.ixsatec.platform.ext.form.pool.FormTracker;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.BackgroundExecutor;
import com.ixsatec.platform.runtime.SelectorManager;
import com.ixsatec.platform.runtime.TransactionContext;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ExportExcecutor {
	private static ConcurrentMap<String, DataExporter> tasks = new ConcurrentHashMap<String, DataExporter>();
	
	public static void execute(final DataExporter exporter, final String taskId, final String selector, final SecurityContext securityContext) {
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try{
					TransactionContext.setSecurityContext(securityContext);
					TransactionContext.setCurrentI18N(securityContext.getLocale());
					// Registration happens inside the worker, so a cancel or getTask called before
					// the thread starts finds nothing. Entries stay after exportData returns until
					// cancel or remove drops them.
					tasks.put(taskId, exporter);
					exporter.exportData();
				}catch(Exception ex){
					ex.printStackTrace();
				}finally{
					TransactionContext.clearThreadLocal();
					FormTracker.clear();
					SelectorManager.dropSelector(selector);
					TransactionContext.close();
				}
			}

		});
		
	}

	public static void cancel(String taskId) {
		if (taskId==null||taskId.trim().length()==0)
			return;
		
		if (tasks.containsKey(taskId)){
			tasks.get(taskId).cancel();
			tasks.remove(taskId);
		}
	}

	public static void remove(String taskId) {
		tasks.remove(taskId);
		
	}

	public static DataExporter getTask(String taskId) {
		return tasks.get(taskId);
	}

}
