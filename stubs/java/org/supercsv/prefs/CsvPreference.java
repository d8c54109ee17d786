// Stand-in for SuperCSV 1.x's API as this project calls it (no registry serves it).
package org.supercsv.prefs;

public class CsvPreference {
	/** Excel's CSV: '"' quotes, ',' separates, lines end with "\r\n". */
	public static final CsvPreference EXCEL_PREFERENCE = new CsvPreference('"', ',', "\r\n");

	private final char quoteChar;
	private final char delimiterChar;
	private final String endOfLineSymbols;

	public CsvPreference(char quoteChar, char delimiterChar, String endOfLineSymbols) {
		this.quoteChar = quoteChar;
		this.delimiterChar = delimiterChar;
		this.endOfLineSymbols = endOfLineSymbols;
	}

	public char getQuoteChar() {
		return quoteChar;
	}

	public char getDelimiterChar() {
		return delimiterChar;
	}

	public String getEndOfLineSymbols() {
		return endOfLineSymbols;
	}
}
