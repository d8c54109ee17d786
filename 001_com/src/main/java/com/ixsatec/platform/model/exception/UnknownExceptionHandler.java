/*
 * Fallback handler for UnknownException: handle prints the stack trace, and serialize returns a
 * fixed "unhandled" XML block that never includes the exception's message or cause.
 */
package com.ixsatec.platform.model.exception;

/**
 * 企业级对象操作异常的默认实现处理类
 * 默认只是记录异常的堆栈
 *
 */
public class UnknownExceptionHandler {

	public void handle(UnknownException e) {
		e.printStackTrace();
	}

	public String serialize(UnknownException e) {
		StringBuffer sb = new StringBuffer();
		sb.append("<errors type = \"unhandled\">");
		sb.append("<error>");
		sb.append("<info>");
		sb.append("由于对象已被其他人修改或删除，或者其它原因造成本次操作失败");
		sb.append("</info>");
		sb.append("</error>");
		sb.append("</errors>");
		return sb.toString();
	}

}
