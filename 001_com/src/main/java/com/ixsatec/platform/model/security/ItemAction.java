/*
 * Describes one permission or management action and serves lookups by action id from a static list
 * loaded once from the ItemAction context. getActionList fills the list on its first call under
 * the class lock. queryItemAction returns the first entry whose actionId equals the argument, or
 * null if none does.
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
 * 系统的权限动作或管理动作的定义
 * 如创建、删除、修改、查询等标准动作或其他的自定义动作
 * 由于系统部署的Action信息是相对稳定的，所以请缓存在系统中
 * 
 *
 */
public class ItemAction extends Item {
	private String name;
	private Integer itemTypeId;
	private Integer actionId;
	private String description;
	private Integer groupId;
	
	/**
	 * Static and shared by all instances; no code here resets it, so the list reflects the store
	 * as it was at the first load.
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
	
	public static ItemAction queryItemAction(Integer actionId){
		for(ItemAction item : getActionList()){
			// A null argument never matches, because Integer.equals(null) is false, so the method
			// returns null.
			if(item.getActionId().equals(actionId)){
				return item;
			}
		}
		return null;
	}
	
	protected synchronized static List<ItemAction> getActionList(){
		if(actions == null){
			URIInstance instance = new URIInstance();
			instance.addParam("start", "0");
			instance.addParam("limit", "-1");
			// find receives start 0 and limit -1, and each returned item is cast to ItemAction, so
			// the context must yield that type.
			ItemFeed feed = ((ItemAction)new ItemAction()).getContext().find(instance);	
			
			actions = new ArrayList<ItemAction>();
			for(Item item : feed.getItems()){
				actions.add((ItemAction)item);
			}
		}
		return actions;
	}
	
	/**
	 * 获取支撑的context
	 */
	public ItemContext getContext() {
		return ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("ItemAction"),new Binding());
	}
	public Integer getGroupId() {
		return groupId;
	}
	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}
	
}
