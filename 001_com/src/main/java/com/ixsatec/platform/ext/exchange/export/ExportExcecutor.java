package com.ixsatec.platform.ext.exchange.export;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs exporters on a shared pool of five threads and keeps a registry of them by task id for
 * progress lookups and cancellation.
 */
public class ExportExcecutor {
	private static ConcurrentMap<String, DataExporter> tasks = new ConcurrentHashMap<String, DataExporter>();
	
	public static final Executor executor = Executors.newFixedThreadPool(5);
	
	public static void execute(final DataExporter exporter, final String taskId){
		executor.execute(new Runnable(){

			@Override
			public void run() {
				try{
					// Registered only when a pool thread starts the task, so a queued export is
					// not yet visible to getTask or cancel.
					tasks.put(taskId, exporter);
					
					exporter.exportData();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}});
	}
	
	public static void cancel(String taskId){
		if(tasks.containsKey(taskId)){
			// Sets the cancel flag and then drops the task, so later progress lookups for it
			// return nothing.
			tasks.get(taskId).cancel();
			tasks.remove(taskId);
		}
	}
	
	public static void remove(String taskId){
		tasks.remove(taskId);
	}
	
	public static DataExporter getTask(String taskId){
		return tasks.get(taskId);
	}
}
