/*
 * Models an action-group security item and keeps a process-wide cache of every group. The first
 * lookup loads all groups once through the item context, sorts them by groupId and publishes the
 * list in a volatile static field. queryGroup and queryAclCoding then binary-search that list with
 * a probe object that holds only the id. Nothing resets the cache, so groups changed after loading
 * are not seen.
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

public class ItemActionGroup extends Item implements Comparable<ItemActionGroup>{

	private static final long serialVersionUID = 1L;

	private Integer groupId;
	
	private String groupName;
	
	private Integer itemTypeId; 
	
	private String aclCoding;
	
	private Integer classOrInst;
	
	private String description;
	
	/**
	 * Sorted by groupId; null until the first load, then assigned once by getGroupList.
	 */
	private static volatile List<ItemActionGroup> groupList;
	
	public ItemActionGroup(){
	}
	
	public Integer getGroupId() {
		return groupId;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}


	public Integer getItemTypeId() {
		return itemTypeId;
	}

	public void setItemTypeId(Integer itemTypeId) {
		this.itemTypeId = itemTypeId;
	}

	public String getAclCoding() {
		return aclCoding;
	}

	public void setAclCoding(String aclCoding) {
		this.aclCoding = aclCoding;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public static ItemActionGroup queryGroup(Integer groupId){
		
		if(groupId == null) return null;
		
		// Unsynchronized fast check; the synchronized getGroupList checks again, so concurrent
		// first callers load only once.
		if(groupList == null){
			groupList = getGroupList();
		}
		
		int index = -1;
		ItemActionGroup iag = new ItemActionGroup();
		iag.setGroupId(groupId);
		// binarySearch depends on the ascending groupId order set in getGroupList and returns a
		// negative value when the id is absent.
		if((index = Collections.binarySearch(groupList, iag)) > -1){
			return groupList.get(index);
		}
		return null;
	}
	
	public static String queryAclCoding(Integer groupId){
		
		if(groupId == null) return null;
		
		if(groupList == null){
			groupList = getGroupList();
		}
		
		int index = -1;
		ItemActionGroup iag = new ItemActionGroup();
		iag.setGroupId(groupId);
		if((index = Collections.binarySearch(groupList, iag)) > -1){
			return groupList.get(index).getAclCoding();
		}
		return null;
	}
	
	protected static synchronized List<ItemActionGroup> getGroupList(){
		
		// Checked again under the lock because several threads may have passed the outer null
		// test.
		if(groupList == null){
		
			URIInstance instance = new URIInstance();
			instance.addParam("start", "0");
			instance.addParam("limit", "-1");
			ItemFeed feed = new ItemActionGroup().getContext().find(instance);
			List<ItemActionGroup> list = new ArrayList<ItemActionGroup>();
			for(Item item : feed.getItems()){
				list.add((ItemActionGroup)item);
			}
			// The query methods' binary searches need this sort.
			Collections.sort(list);
			// Assigned only after the list is complete, so readers of the volatile field never see
			// it partly filled.
			groupList = list;
		}
		return groupList;
	}
	
	@Override
	public ItemContext getContext() {
		// Builds a new context on each call from the directory named ItemActionGroup, with an
		// empty Binding.
		return ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("ItemActionGroup"), new Binding());
	}

	public Integer getClassOrInst() {
		return classOrInst;
	}

	public void setClassOrInst(Integer classOrInst) {
		this.classOrInst = classOrInst;
	}

	@Override
	public int compareTo(ItemActionGroup o) {
		// Orders by groupId alone, so both ids must be non-null.
		return this.groupId.intValue() - o.getGroupId().intValue();
	}

}
