/*
 * Works like the handled variant but skips the message test and the CDATA: serialize walks to the
 * deepest cause and writes its message into an unhandled XML errors block.
 */
package com.ixsatec.platform.model.exception;

public class UnknownExceptionHandler {

	public void handle(UnknownException e) {
		e.printStackTrace();
	}

	public String serialize(UnknownException e) {
		StringBuffer sb = new StringBuffer();
		sb.append("<errors type = \"unhandled\">");
		sb.append("<error>");
		sb.append("<info>");
		Throwable cause = null;
		Throwable t = e;
		while ((cause = t.getCause()) != null) {
			t = cause;
		}
		String message = t.getMessage();
		if (message == null) {
			sb.append("未知错误 请关闭浏览器重新登录系统后重试该操作");
		} else {
			// For "a.FooException: bad id" the last "Exception:" starts at 5, so the text from 15
			// on is kept, " bad id" with its leading space. An index of 0 or -1 keeps the whole
			// message.
			int index = message.lastIndexOf("Exception:");
			if (index > 0) {
				sb.append(message.substring(index + 10));
			} else {
				sb.append(message);
			}
		}
		sb.append("</info>");
		sb.append("</error>");
		sb.append("</errors>");
		return sb.toString();
	}
}
