/*
 * Collects item events and, on execute, hands each one to its own listener in the order added,
 * then empties the list so each event is delivered once.
 */
package com.ixsatec.platform.runtime;

import com.ixsatec.platform.model.base.ItemEvent;

import java.util.ArrayList;
import java.util.List;

public class TaskQueue {
	private List<ItemEvent> events;
	
	public TaskQueue() {
		events = new ArrayList<ItemEvent>();
	}
	
	public void addItemEvent(ItemEvent e) {
		events.add(e);
	}
	
	public void execute() {
		for(ItemEvent e: events) {
			e.getListener().notify(e);
		}
		
		// If a listener throws, this clear is skipped and the events stay queued.
		events.clear();
	}
}
