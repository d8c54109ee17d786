/*
 * Collects record index changes from any thread and applies them to the Compass index in batches
 * on one background loop. addTask only appends to a concurrent queue. The loop started by
 * startIndex drains that queue into taskMap, keyed by each task's hashCode, and hands the map to
 * index when the queue runs dry or when more than 1000 tasks are waiting.
 */
package com.ixsatec.platform.ext.fulltext;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.runtime.BackgroundExecutor;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.compass.core.Compass;
import org.compass.core.CompassSession;
import org.compass.core.CompassTransaction;

public class IndexTaskQueue {	
	private static ConcurrentLinkedQueue<IndexTask> taskQueue = new ConcurrentLinkedQueue<IndexTask>();
	private static ConcurrentHashMap<Integer, IndexTask> taskMap = new ConcurrentHashMap<Integer, IndexTask>();
	
	public static void startIndex() {
		BackgroundExecutor.execute(new Runnable() {
			public void run() {
				while (true) {
					try {
						if (taskQueue == null) {
							return;
						}
						IndexTask task = taskQueue.poll();
						// When the queue is empty, the pending tasks are flushed, even if there
						// are none, and the loop sleeps one second before polling again.
						if (task == null) { // no task now
							index(taskMap);
							taskMap.clear();
							Thread.sleep(1000);
							continue;
						}
						
						// putIfAbsent keeps the first task for a hash code, so later tasks with an
						// equal hashCode are dropped until the next flush.
						taskMap.putIfAbsent(task.hashCode(), task);
						if (taskMap.size() > 1000) {
							index(taskMap);
							taskMap.clear();
						}
					}
					catch (Exception ex) {
						if (SystemConfig.getInstance().isDebug())
							ex.printStackTrace();
					}
				}
			}
		});
	}
	public static void addTask(IndexTask task) {
		taskQueue.add(task);
	}
	
	/**
	 * Applies all tasks in one Compass transaction, in the map's order rather than queue order.
	 * Action 1 deletes by table and record id; any other action reloads the record and saves a
	 * freshly built resource. A failing task is skipped without undoing the others.
	 */
	private static void index(Map<Integer, IndexTask> tasks) {
	    Compass compass = CompassManager.getCompass();
		CompassSession session = null;
        CompassTransaction tx = null;
	    try {
	    	session = compass.openSession();
	    	tx = session.beginTransaction();
	    	for (IndexTask task : tasks.values()) {
	    		try {
	    		if (task.getAction() == 1) {
	    			session.delete(task.getTableId(), task.getRecordId());
	    		}
	    		else {
	    			Form form = Form.load(task.getFormId());
	    	    	Record r = new Record(form);
	    	    	r.setId(task.getRecordId());
	    	    	r = (Record)r.getContext().load(r);
	        		
	        		session.save(CompassResourceBuilder.buildResourceFromRecord(r));	
	    		}
	    		}
	    		catch (Exception ex) {
	    			if (SystemConfig.getInstance().isDebug())
	    				ex.printStackTrace();
	    		}
	    		// Per-step thread-local state is cleared after each task, whether it succeeded or
	    		// not.
	    		TransactionContext.clearThreadLocalPerStep();
	    	}
    		tx.commit();
	    }
	    catch (Exception ex) {
	    	if (SystemConfig.getInstance().isDebug())
	    		ex.printStackTrace();
	    	if (tx != null) {
	    		tx.rollback();
	    	}
	    }
	    finally {
	    	TransactionContext.close();
	    	TransactionContext.clearThreadLocal();
	    	
	    	if (session != null) {
	    		session.close();
	    	}
	    }
	}
}
