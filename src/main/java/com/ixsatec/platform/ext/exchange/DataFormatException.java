/*
 * Unchecked exception that carries only a message string.
 */
package com.ixsatec.platform.ext.exchange;

public class DataFormatException extends RuntimeException {

	public DataFormatException(String message) {
		super(message);
	}

}
