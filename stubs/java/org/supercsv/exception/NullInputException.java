// Stand-in for SuperCSV 1.x's API as this project calls it (no registry serves it).
package org.supercsv.exception;

import org.supercsv.cellprocessor.ift.CellProcessor;

public class NullInputException extends SuperCSVException {
	private static final long serialVersionUID = 1L;

	public NullInputException(String msg, CellProcessor offendingProcessor) {
		super(msg + " (" + offendingProcessor.getClass().getSimpleName() + ")");
	}
}
