/*
 * Unchecked exception carrying just a message, which NoPriviedlgeFunc throws on every evaluation.
 */
package org.apache.poi.ss.formula;

public class NoPriviledgeException extends RuntimeException {

	public NoPriviledgeException(String message) {
		super(message);
	}
	
}
