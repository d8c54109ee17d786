/*
 * ItemException for query failures; its only constructor requires both a message and a cause.
 */
package com.ixsatec.platform.model.exception;

/**
 * 查询相关的异常信息
 * 如组装查询时，提供的query参数不规范等
 * 
 *
 */
@SuppressWarnings("serial")
public class QueryException extends ItemException {

	public QueryException(String message, Exception ex) {
		super(message, ex);
	}

}
