// Stand-in for SuperCSV 1.x's API as this project calls it (no registry serves it).
package org.supercsv.exception;

import org.supercsv.util.CSVContext;

public class SuperCSVException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SuperCSVException(String msg) {
		super(msg);
	}

	public SuperCSVException(String msg, CSVContext context, Throwable cause) {
		super(msg, cause);
	}
}
