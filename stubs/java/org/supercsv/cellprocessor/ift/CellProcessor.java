// Stand-in for SuperCSV 1.x's API as this project calls it, with the project's local patch (no registry serves it).
package org.supercsv.cellprocessor.ift;

import org.supercsv.util.CSVContext;

/**
 * A link of a processor chain. The patch: a processor records its error on the outermost link
 * (setErrorInfo) instead of throwing, and knows the link before it.
 */
public interface CellProcessor {
	Object execute(Object value, CSVContext context);

	CellProcessor getPrev();

	void setPrev(CellProcessor prev);

	String getErrorInfo();

	void setErrorInfo(String errorInfo);

	Object getOriginalValue();

	void setOriginalValue(Object value);
}
