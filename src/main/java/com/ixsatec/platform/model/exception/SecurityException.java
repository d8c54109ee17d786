/*
 * ItemException built from a message only; its name shadows java.lang.SecurityException, so other
 * packages must import it.
 */
package com.ixsatec.platform.model.exception;

/**
 * 安全管理引起的异常信息
 * 如未授权，非法访问等造成Item的相应操作失败
 * 
 *
 */
@SuppressWarnings("serial")
public class SecurityException extends ItemException {

	public SecurityException(String message) {
		super(message);
	}

}
