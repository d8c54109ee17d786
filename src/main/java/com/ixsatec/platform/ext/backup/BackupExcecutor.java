/*
 * Runs backup tasks on a shared pool of five threads and keeps each started task in a static map
 * keyed by task id, so other requests can look it up or cancel it by that id. A task enters the
 * map only when a pool thread picks it up, not when it is queued.
 */
package com.ixsatec.platform.ext.backup;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BackupExcecutor {
	
	private static ConcurrentMap<String,BackupTask> tasks = new ConcurrentHashMap<String,BackupTask>();
	
	public static final Executor executor;
	
	static{
		executor = Executors.newFixedThreadPool(5);
	}
	
	public static void execute(final BackupTask bt, final String taskId){
		executor.execute(new Runnable() {
			public void run() {
				try{
					tasks.put(taskId, bt);
        			// A task stays in the map after backup() returns or throws, until cancel or
        			// remove is called with its id.
        			bt.backup(); 
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * A task still waiting in the pool queue is not in the map yet, so this call has no effect on
	 * it.
	 */
	public static void cancel(String taskId){
		if(tasks.containsKey(taskId)){
			tasks.get(taskId).cancel();
			tasks.remove(taskId);
		}
	}
	
	public static void remove(String taskId){
		tasks.remove(taskId);
	}
	
	public static BackupTask getTask(String taskId){
		return tasks.get(taskId);
	}
}
