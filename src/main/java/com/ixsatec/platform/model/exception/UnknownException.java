/*
 * Unchecked exception for unrecoverable failures; it extends RuntimeException directly, so
 * handlers catching ItemException do not receive it.
 */
package com.ixsatec.platform.model.exception;

/**
 * 事先预测到的不可恢复/不可知的运行时异常信息
 * 如数据库结构设计错误，数据库连接错误，各维护信息内容被篡改等造成的相应操作失败
 * @see RuntimeException
 * 
 *
 */
@SuppressWarnings("serial")
public class UnknownException extends RuntimeException {

	public UnknownException(String message, Exception ex) {
		super(message, ex);
	}

}
