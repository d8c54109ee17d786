/*
 * Maps an (actionType, uriTemplate) pair to an action id using a static list loaded once from the
 * ActionMapping item context. queryActionId loads the list through getMappingList on first use,
 * then binary-searches it. Both depend on compareTo ordering by identity(), so the list must be
 * sorted in that order before any search.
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

public class ActionMapping extends Item implements Comparable<ActionMapping>{

	private static final long serialVersionUID = 1L;
	
	public ActionMapping(){
		
	}
	
	public Integer getActionId() {
		return actionId;
	}

	public void setActionId(Integer actionId) {
		this.actionId = actionId;
	}

	public String getUriTemplate() {
		return uriTemplate;
	}

	public void setUriTemplate(String uriTemplate) {
		this.uriTemplate = uriTemplate;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	/**
	 * Returns null for a null argument, or when no loaded mapping has the same identity value as a
	 * probe built from the two strings.
	 */
	public static Integer queryActionId(String actionType, String uriTemplate){
		
		if(actionType == null || uriTemplate == null) return null;
		
		if(mappings == null){
			mappings = getMappingList();
		}
		
		int index = -1;
		ActionMapping am = new ActionMapping();
		am.setActionType(actionType);
		am.setUriTemplate(uriTemplate);
		// binarySearch returns a non-negative index on a hit and a negative insertion point
		// otherwise, hence the > -1 test.
		if((index = Collections.binarySearch(mappings, am)) > -1){
			return mappings.get(index).getActionId();
		}
		return null;
	}
	
	/**
	 * Synchronized so that two first callers do not both load. Start 0 with limit -1 requests
	 * every record, and the list is sorted again on each call, even when it is already loaded.
	 */
	protected static synchronized List<ActionMapping> getMappingList(){
		
		if(mappings == null){
		
			URIInstance instance = new URIInstance();
			instance.addParam("start", "0");
			instance.addParam("limit", "-1");
			ItemFeed feed = new ActionMapping().getContext().find(instance);
			mappings = new ArrayList<ActionMapping>();
			for(Item item : feed.getItems()){
				mappings.add((ActionMapping)item);
			}
		}
		Collections.sort(mappings);
		return mappings;
	}
	
	private String uriTemplate;
	
	private String actionType;
	
	private Integer actionId;
	
	/**
	 * Shared by all instances and null until the first load; this class never reloads it.
	 */
	private static List<ActionMapping> mappings;
	
	@Override
	public ItemContext getContext() {
		return ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("ActionMapping"), new Binding());
	}
	
	/**
	 * For actionType "GET" and uriTemplate "/a" this hashes "GET#/a"; a null part becomes "null"
	 * in the string.
	 */
	public int identity(){		
		return Math.abs((actionType + "#" + uriTemplate).hashCode());
	}

	@Override
	public int compareTo(ActionMapping o) {
		// Pairs whose identity values are equal compare as equal, and that equality is what
		// queryActionId's binary search matches on.
		return identity() - o.identity();
	}

	
	
}
