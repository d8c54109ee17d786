package com.ixsatec.platform.model.exception;

/**
 * 企业级对象操作异常处理的实现器接口声明
 * 
 *
 */
public interface ItemExceptionHandler {
	
	/**
	 * 异常的处理里入口
	 * @param e
	 */
	public void handle(ItemException e);
	
	/**
	 * 返回一个异常序列化后的字符串，属于XML
	 * @param e 异常对象
	 * @return 返回字符串
	 */
	public String serialize(ItemException e);
}
