// Stand-in for SuperCSV 1.x's API as this project calls it (no registry serves it).
package org.supercsv.util;

/**
 * Where a cell processor is working: the file line (1-based) and the column (0-based).
 */
public class CSVContext {
	public int lineNumber;
	public int columnNumber;

	public CSVContext(int lineNumber, int columnNumber) {
		this.lineNumber = lineNumber;
		this.columnNumber = columnNumber;
	}

	@Override
	public String toString() {
		return "line " + lineNumber + ", column " + (columnNumber + 1);
	}
}
