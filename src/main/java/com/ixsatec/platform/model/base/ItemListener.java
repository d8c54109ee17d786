package com.ixsatec.platform.model.base;

/**
 * 事务提交后处理企业级对象事件的监听器
 */
public interface ItemListener {

	public void notify(ItemEvent e);
}
