/*
 * Runs restore tasks in the background and tracks them in two static maps, so callers can cancel,
 * look up or remove a task by numeric handle or by task id. execute takes a handle from a counter
 * that starts after 1000. Its runnable records handle→id and id→task before calling restore. The
 * String overloads treat text that parses as an integer as a handle, and they fall back to the id
 * map when that path throws.
 */
package com.ixsatec.platform.ext.backup;

import com.ixsatec.platform.runtime.BackgroundExecutor;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RestoreExcecutor {
	private static ConcurrentMap<String,RestoreTask> tasks = new ConcurrentHashMap<String,RestoreTask>();
	private static ConcurrentMap<Integer,String> taskHandles =  new ConcurrentHashMap<Integer,String>();
	private static AtomicInteger taskHandle = new AtomicInteger(1000);
	public static Integer execute(final RestoreTask rt,final String taskId){
		// The first call returns 1001, because incrementAndGet increments before returning.
		final Integer handle = getNextTaskHandle();
		BackgroundExecutor.execute(new Runnable(){
			@Override
			public void run(){
				try{
					// Registration happens inside the runnable, so lookups by the returned handle
					// find nothing until the background thread starts.
					taskHandles.put(handle, taskId);
					tasks.put(taskId, rt);
					rt.restore();
				}catch(Exception ex){
					ex.printStackTrace();					
				}
			}
		});
		return handle;	
	}
	
	private static synchronized Integer getNextTaskHandle(){
		return taskHandle.incrementAndGet();
	}
	
	public static void cancel(String taskId){
		try{
			// "1005" is treated as a handle; "abc" throws NumberFormatException and is cancelled
			// by id instead.
			Integer handle = Integer.parseInt(taskId);
			cancel(handle);
		}catch(Exception ex){
			if (tasks.containsKey(taskId)){
				tasks.get(taskId).cancel();
				tasks.remove(taskId);
			}
		}
	}
	public static void remove(String taskId){
		try{
			Integer handle = Integer.parseInt(taskId);
			remove(handle);
		}catch(Exception ex){
			tasks.remove(taskId);
		}
	}
	public static RestoreTask getTask(String taskId){
		try{
			Integer handle = Integer.parseInt(taskId);
			return getTask(handle);
		}catch(Exception ex){
			return tasks.get(taskId);
		}
	}
	public static void cancel(Integer handle){
		if (taskHandles.containsKey(handle)){
			tasks.get(taskHandles.get(handle)).cancel();
			tasks.remove(taskHandles.get(handle));
			taskHandles.remove(handle);
		}
		
	}
	public static void remove(Integer handle){
		tasks.remove(taskHandles.get(handle));
		taskHandles.remove(handle);
	}
	public static RestoreTask getTask(Integer handle){
		return tasks.get(taskHandles.get(handle));
	}
	/**
	 * Maps a numeric handle back to its task id, giving null for an unknown handle; non-numeric
	 * ids are returned unchanged.
	 */
	public static String realTaskId(String taskId){
		try{
			Integer handle = Integer.parseInt(taskId);
			return taskHandles.get(handle);
		}catch(Exception ex){
			return taskId;
		}
	}
}
