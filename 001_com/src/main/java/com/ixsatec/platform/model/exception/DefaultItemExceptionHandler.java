/*
 * Default ItemExceptionHandler: logs the stack trace and serializes the error as a "handled" XML
 * block with the message inside CDATA.
 */
package com.ixsatec.platform.model.exception;

import java.util.regex.Pattern;

/**
 * 实现企业级对象操作异常的处理的默认处理类
 * 
 *
 */
public class DefaultItemExceptionHandler implements ItemExceptionHandler {

	@Override
	public void handle(ItemException e) {
		e.printStackTrace();
	}

	@Override
	public String serialize(ItemException e) {
		StringBuffer sb = new StringBuffer();
		sb.append("<errors type = \"handled\">");
		sb.append("<error>");
		sb.append("<info><![CDATA[");
		
		// The pattern must match the whole message, so "Item.notFound" is replaced by the generic
		// text but "Item not found" is shown.
		if(e.getMessage() != null && 
		 !Pattern.matches("[A-Z][a-zA-Z]+\\.[a-zA-Z]+", e.getMessage())){
			sb.append(e.getMessage());
		}else{
			//消息为空或形如Xxx.yyy时，显示为不带细节的通用提示
			sb.append("由于对象已被其他人修改或删除，或者其它原因造成本次操作失败");
		}
		
		sb.append("]]></info>");
		sb.append("</error>");
		sb.append("</errors>");
		return sb.toString();
	}

}
