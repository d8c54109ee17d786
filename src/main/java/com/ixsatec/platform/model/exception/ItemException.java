/*
 * Unchecked base exception for item operations, carrying a message and optionally the exception
 * that caused it.
 */
package com.ixsatec.platform.model.exception;

/**
 * 企业级对象操作的正常异常
 * 业务类的异常
 * 
 *
 */
@SuppressWarnings("serial")
public class ItemException extends RuntimeException{

	public ItemException(String message) {
		super(message);
	}
	
	public ItemException(String message, Exception ex) {
		super(message, ex);
	}
}
