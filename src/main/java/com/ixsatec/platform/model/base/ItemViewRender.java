/*
 * Contract for turning an Item into a string view for display.
 */
package com.ixsatec.platform.model.base;

/**
 * 企业级对象典型视图的渲染接口
 * 用户可自己扩展该接口以实现自定义的企业级对象类型典型视图
 * 
 *
 */
public interface ItemViewRender {

	public String render(Item item);
	
}
