/*
 * ItemException thrown when validation fails, built from a message without a cause.
 */
package com.ixsatec.platform.model.exception;

/**
 * 插入或更新等操作时，相应的校验异常
 * 
 * 
 */
@SuppressWarnings("serial")
public class ValidationException extends ItemException {

	public ValidationException(String message) {
		super(message);
	}

}
