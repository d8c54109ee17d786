/*
 * Maps an action type plus a URI template to an action id, backed by a static list loaded once
 * from the ActionMapping context. queryActionId scans that list for the first entry whose type and
 * template both match, and returns null if none does.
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
 * 企业级对象访问动作和其资源URI的映射关系
 * 由于部署的URI和对象操作的Action的映射关系信息并不随着对象操作频繁更新，请将其缓存
 * 
 *
 */
public class ActionMapping extends Item {
	private Integer actionId;
	private String uriTemplate;
	private String actionType;
	/**
	 * Static cache filled by getMappingList on first use; nothing here reloads it, so later
	 * changes in the store are not seen.
	 */
	private static List<ActionMapping> mappings;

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
	 * 根据URI查找合适的actionId
	 * 注意了，此处uriTemplate应该不是一个准确的URI，它有变量内容
	 * 而不是实际的URI，该URI在程序中组装时候，必须形成uri编码
	 * 示例：/wiki/{item_id},实际URI为/wiki/18
	 * @param uriTemplate 系统中URI模板的完整串
	 * @return 返回整型的action id
	 */
	public static Integer queryActionId(String actionType, String uriTemplate){
		for(ActionMapping item : getMappingList()){
			// Both comparisons are case-sensitive exact equality on the template text, with no
			// pattern matching.
			if(item.getActionType().equals(actionType) && item.getUriTemplate().equals(uriTemplate)){
				return item.getActionId();
			}
		}
		return null;
	}
	
	/**
	 * synchronized so concurrent first callers load the list only once; a throwaway instance
	 * supplies the context, and each feed item is cast to ActionMapping.
	 */
	protected synchronized static List<ActionMapping> getMappingList(){
		if(mappings == null){
			URIInstance instance = new URIInstance();
			instance.addParam("start", "0");
			instance.addParam("limit", "-1");
			ItemFeed feed = ((ActionMapping)new ActionMapping()).getContext().find(instance);	
			
			mappings = new ArrayList<ActionMapping>();
			for(Item item : feed.getItems()){
				mappings.add((ActionMapping)item);
			}
		}
		return mappings;
	}
	
	/**
	 * 获取支撑的context
	 */
	public ItemContext getContext() {
		return ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("ActionMapping"),new Binding());
	}
	
}
