/*
 * Runs restore tasks on a pool of five threads and tracks each one under two keys: a string task
 * id mapped to the task, and an integer handle mapped to that id. The string-taking methods first
 * try the argument as a handle and fall back to treating it as a task id when it is not numeric,
 * so a UUID reaches the fallback. Both maps are filled only when a pool thread starts the task, so
 * lookups made right after execute returns can find nothing.
 */
package com.ixsatec.platform.ext.backup;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class RestoreExcecutor {
	private static ConcurrentMap<String, RestoreTask> tasks = new ConcurrentHashMap<>();
	private static ConcurrentMap<Integer, String> taskHandles = new ConcurrentHashMap<>() ;
	public static final Executor executor = Executors.newFixedThreadPool(5);

	public static Integer execute(RestoreTask rt, String taskId) {
		final Integer handle = getNextTaskHandle() ;
		executor.execute(new Runnable() {			
			@Override
			public void run() {
				try {
					tasks.put(taskId, rt);
					taskHandles.put(handle, taskId) ;
					rt.restore();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		return handle ;
	}
	
	/**
	 * Returns one more than the largest registered handle, counting from 1000. With no handles it
	 * gives 1001; with 1001 and 1003 registered it gives 1004.
	 */
	private static synchronized Integer getNextTaskHandle() {
		Integer currentId = Integer.valueOf(1000) ;
		for(Integer id : taskHandles.keySet()) {
			if(id.compareTo(currentId) > 0) {
				currentId = id ;
			}
		}
		
		return Integer.valueOf(currentId + 1) ;
	}
	
	public static void cancel(String taskId) {
		try {
			Integer handle = Integer.parseInt(taskId) ;
			cancel(handle) ;
		} catch (Exception ex) {
			if(tasks.containsKey(taskId)) {
				tasks.get(taskId).cancel();
				tasks.remove(taskId) ;
			}		
		}
	}
	
	public static void remove(String taskId) {
		try {
			Integer handle = Integer.parseInt(taskId) ;
			remove(handle) ;
		} catch (Exception ex) {
			tasks.remove(taskId) ;		
		}
	}
	
	public static RestoreTask getTask(String taskId) {
		try {
			Integer handle = Integer.parseInt(taskId) ;
			return getTask(handle) ;
		} catch(Exception ex) {
			return tasks.get(taskId);
		}
	}
	
	/**
	 * Cancels the task, then drops both the task entry and the handle entry, so later lookups by
	 * either key find nothing.
	 */
	public static void cancel(Integer handle) {
		if(taskHandles.containsKey(handle)) {
			tasks.get(taskHandles.get(handle)).cancel();
			tasks.remove(taskHandles.get(handle)) ;
			taskHandles.remove(handle) ;
		}
	}
	
	public static void remove(Integer handle) {
		tasks.remove(taskHandles.get(handle)) ;
		taskHandles.remove(handle) ;	
	}
	
	public static RestoreTask getTask(Integer handle) {
		return tasks.get(taskHandles.get(handle)) ;
	}
	
	public static String realTaskId(String taskId) {
		try {
			Integer handle = Integer.parseInt(taskId) ;
			return taskHandles.get(handle) ;
		} catch(Exception ex) {
			return taskId ;
		}
	}
}
