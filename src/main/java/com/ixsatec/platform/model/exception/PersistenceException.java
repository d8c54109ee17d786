package com.ixsatec.platform.model.exception;

/**
 * 持久化（数据库）操作的异常
 */
@SuppressWarnings("serial")
public class PersistenceException extends ItemException {

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(String message, Exception ex) {
		super(message, ex);
	}
}
