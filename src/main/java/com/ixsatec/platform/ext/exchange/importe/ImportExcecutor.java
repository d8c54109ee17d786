/*
 * Runs importers on a shared pool and tracks them in two maps. taskHandles maps generated Integer
 * handles to caller task ids, and tasks maps task ids to importers. A handle is registered before
 * the job is submitted, but the importer enters tasks only when its worker thread starts, so a
 * lookup right after execute can return null. The String lookups first parse the id as a handle
 * and fall back to using it as a task id.
 */
package com.ixsatec.platform.ext.exchange.importe;

import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.TransactionContext;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ImportExcecutor {
	/**
	 * Entries leave this map only through cancel or remove.
	 */
	private static ConcurrentMap<String, DataImporter> tasks = new ConcurrentHashMap<String, DataImporter>();
	private static ConcurrentMap<Integer,String> taskHandles=new ConcurrentHashMap<Integer,String>();
	/**
	 * At most five imports run at once; later ones wait in the pool's queue.
	 */
	public static final Executor executor = Executors.newFixedThreadPool(5);

	public static Integer execute(final DataImporter importer, final String taskId) {
		final Integer handle=registerTask(taskId);
		executor.execute(new Runnable() {
			public void run() {
				try {
					tasks.put(taskId, importer);
					importer.importData();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		return handle;
	}

	/**
	 * Binds the caller's security context and its locale to the pooled worker thread; a null
	 * context skips the locale.
	 */
	public static Integer execute(final DataImporter importer, final String taskId, final SecurityContext securityContext) {
		final Integer handle=registerTask(taskId);
		executor.execute(new Runnable() {
			public void run() {
				try {
					TransactionContext.setSecurityContext(securityContext);
					if (securityContext != null) TransactionContext.setCurrentI18N(securityContext.getLocale());
					tasks.put(taskId, importer);
					importer.importData();
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					// Clearing the thread-local state stops this context from reaching the next
					// task that reuses the thread.
					TransactionContext.close();
					TransactionContext.clearThreadLocal();
				}
			}
		});
		return handle;
	}

	// allocates a handle and registers it in one step; the task itself is registered when it starts
	private static synchronized Integer registerTask(String taskId){
		Integer handle=getNextTaskHandle();
		taskHandles.put(handle, taskId);
		return handle;
	}

	// next handle is one above the highest registered handle, starting after 1000
	private static synchronized Integer getNextTaskHandle(){
		// Example: an empty map gives 1001; handles 1001 and 1005 give 1006. A freed highest
		// handle can be issued again.
		Integer currentId=1000;
		for (Integer id:taskHandles.keySet()){
			if (id.compareTo(currentId)>0){
				currentId=id;
			}
		}
		return currentId+1;
	}
	
	public static void cancel(String taskId) {
		try{
			// A non-numeric id throws NumberFormatException and is used directly as a task id in
			// the catch.
			Integer handle=Integer.parseInt(taskId);
			cancel(handle);
		}catch(Exception ex){
			if (tasks.containsKey(taskId)) {
				tasks.get(taskId).cancel();
				tasks.remove(taskId);
			}
		}
	}
	
	public static void remove(String taskId) {
		try{
			Integer handle=Integer.parseInt(taskId);
			remove(handle);
		}catch(Exception ex){
			tasks.remove(taskId);
		}		
	}

	public static DataImporter getTask(String taskId) {
		try{
			Integer handle=Integer.parseInt(taskId);
			return getTask(handle);
		}catch(Exception ex){
			return tasks.get(taskId);
		}	
	}
	
	public static void cancel(Integer handle) {
		if(taskHandles.containsKey(handle)){
			// Cancels the importer, then drops both map entries.
			tasks.get(taskHandles.get(handle)).cancel();
			tasks.remove(taskHandles.get(handle));
			taskHandles.remove(handle);
		}
	}
	
	public static void remove(Integer handle) {
		tasks.remove(taskHandles.get(handle));
		taskHandles.remove(handle);
	}

	public static DataImporter getTask(Integer handle) {
		return tasks.get(taskHandles.get(handle));
	}	
	
	/**
	 * Numeric ids are resolved through taskHandles, and an unknown handle gives null; any other id
	 * is returned as is.
	 */
	public static String realTaskId(String taskId){
		try{
			Integer handle=Integer.parseInt(taskId);
			return taskHandles.get(handle);
		}catch(Exception ex){
			return taskId;
		}	
		
	}
}
