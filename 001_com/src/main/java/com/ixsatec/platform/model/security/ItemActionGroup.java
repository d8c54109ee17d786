/*
 * Describes a named group of actions for an item type, with its ACL coding and a class-or-instance
 * level flag. Lookups are served from a static list loaded once from the ItemActionGroup context.
 * queryGroup returns the whole group and queryAclCoding returns only its aclCoding. Both take the
 * first entry whose groupId equals the argument and return null if none does. ItemAction also
 * carries a groupId.
 */
package com.ixsatec.platform.model.security;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统操作权限动作的组合定义表
 * 对于不同类别的操作，按集合归集并打包。
 * 由于部署的操作集合是相对稳定的，所以请将数据缓存在系统中
 * 
 *
 */
public class ItemActionGroup extends Item {
	private Integer groupId;
	private String groupName;
	private Integer itemTypeId;
	private String aclCoding;
	private Integer classOrInst;//0为类级，1为实例级
	private String description;
	
	/**
	 * Loaded by getGroupList on first use and kept for the life of the class; no code here
	 * refreshes it.
	 */
	private static List<ItemActionGroup> groupList;
	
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
		for(ItemActionGroup item : getGroupList()){
			if(item.getGroupId().equals(groupId)){
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Same scan as queryGroup; a null result can mean either that no such group exists or that the
	 * group's aclCoding is null.
	 */
	public static String queryAclCoding(Integer groupId){
		for(ItemActionGroup item : getGroupList()){
			if(item.getGroupId().equals(groupId)){
				return item.getAclCoding();
			}
		}
		return null;
	}
	
	/**
	 * synchronized so the first load happens once even when calls run at the same time.
	 */
	protected synchronized static List<ItemActionGroup> getGroupList(){
		if(groupList == null){
			URIInstance instance = new URIInstance();
			instance.addParam("start", "0");
			instance.addParam("limit", "-1");
			ItemFeed feed = ((ItemActionGroup)new ItemActionGroup()).getContext().find(instance);	
			
			groupList = new ArrayList<ItemActionGroup>();
			for(Item item : feed.getItems()){
				groupList.add((ItemActionGroup)item);
			}
		}
		return groupList;
	}
	
	
	/**
	 * 获取支撑的context
	 */
	public ItemContext getContext() {
		// Each call builds a new context with an empty Groovy Binding.
		return ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("ItemActionGroup"),new Binding());
	}
	public Integer getClassOrInst() {
		return classOrInst;
	}
	public void setClassOrInst(Integer classOrInst) {
		this.classOrInst = classOrInst;
	}
	
}
