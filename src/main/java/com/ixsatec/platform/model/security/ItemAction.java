/*
 * Looks up an action item by its action id in a static list loaded once through the ItemAction
 * item context. queryItemAction fills the list via getActionList on its first call, then
 * binary-searches it with a probe that holds only the id. This works because compareTo orders by
 * actionId and getActionList sorts the list before returning it.
 */
package com.ixsatec.platform.model.security;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;

import edu.emory.mathcs.backport.java.util.Collections;

import groovy.lang.Binding;

import java.util.ArrayList;
import java.util.List;

public class ItemAction extends Item implements Comparable<ItemAction>{

	private static final long serialVersionUID = 1L;
	
	private String name;
	
	private Integer itemTypeId; 
	
	private Integer actionId;
	
	private String description;
	
	private Integer groupId;
	
	/**
	 * Shared by all instances and null until the first load; this class never reloads it.
	 */
	private static List<ItemAction> actions;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getItemTypeId() {
		return itemTypeId;
	}

	public void setItemTypeId(Integer itemTypeId) {
		this.itemTypeId = itemTypeId;
	}
	
	public Integer getActionId() {
		return actionId;
	}

	public void setActionId(Integer actionId) {
		this.actionId = actionId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns null for a null id, or when no loaded action has that id.
	 */
	public static ItemAction queryItemAction(Integer actionId){
		
		if(actionId == null) return null;
		
		if(actions == null){
			actions = getActionList();
		}
		
		int index = -1;
		ItemAction ia = new ItemAction();
		ia.setActionId(actionId);
		if((index = Collections.binarySearch(actions, ia)) > -1){
			return actions.get(index);
		}
		return null;
	}
	
	/**
	 * Synchronized so that two first callers do not both load. Start 0 with limit -1 requests
	 * every record, and the list is sorted again on each call.
	 */
	protected static synchronized List<ItemAction> getActionList(){
		
		if(actions == null){
		
			URIInstance instance = new URIInstance();
			instance.addParam("start", "0");
			instance.addParam("limit", "-1");
			ItemFeed feed = new ItemAction().getContext().find(instance);
			actions = new ArrayList<ItemAction>();
			for(Item item : feed.getItems()){
				actions.add((ItemAction)item);
			}
		}
		Collections.sort(actions);
		return actions;
	}
	
	@Override
	public ItemContext getContext() {
		return ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("ItemAction"), new Binding());
	}

	public Integer getGroupId() {
		return groupId;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}
	
	@Override
	public int compareTo(ItemAction o) {
		// Unboxes both ids, so an action whose actionId is null throws NullPointerException during
		// a sort or search. Example: ids 3 and 7 give -4, placing 3 first.
		return this.actionId.intValue() - o.getActionId().intValue();
	}

}
