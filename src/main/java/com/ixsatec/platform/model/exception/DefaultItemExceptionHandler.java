/*
 * Wraps an ItemException's message into an XML errors/error/info document with the text inside a
 * CDATA section; handle only prints the stack trace.
 */
package com.ixsatec.platform.model.exception;

import java.util.regex.Pattern;

public class DefaultItemExceptionHandler implements ItemExceptionHandler {

	public void handle(ItemException e) {
		e.printStackTrace();
	}

	public String serialize(ItemException e) {
		StringBuffer sb = new StringBuffer();
		sb.append("<errors type = \"handled\">");
		sb.append("<error>");
		sb.append("<info><![CDATA[");
		// A message shaped like "Word.word", e.g. "Form.save", is not shown; such a message, or a
		// null one, falls back to the deepest cause's message.
		if (e.getMessage() != null && !Pattern.matches("[A-Z][a-zA-Z]+\\.[a-zA-Z]+", e.getMessage())) {
			sb.append(e.getMessage());
		} else {
			// fall back to the root cause's message
			String message = null;
			Throwable cause = null;
			Throwable t = e;
			while ((cause = t.getCause()) != null) {
				t = cause;
			}
			message = t.getMessage();
			if(message == null){
				sb.append("未知错误 请关闭浏览器重新登录系统后重试该操作");
			}else{
				// "Exception:" is 10 characters long, so "java.lang.IllegalStateException: bad id"
				// yields " bad id"; a match at index 0 leaves the message whole.
				int index = message.lastIndexOf("Exception:");
				if(index > 0){
					sb.append(message.substring(index+10));
				}else{
					sb.append(message);
				}
			}
		}
		sb.append("]]></info>");
		sb.append("</error>");
		sb.append("</errors>");
		return sb.toString();
	}

}
