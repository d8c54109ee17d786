// Stand-in for SuperCSV 1.x's API as this project calls it (no registry serves it).
package org.supercsv.io;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

import org.supercsv.prefs.CsvPreference;

import au.com.bytecode.opencsv.CSVWriter;

/**
 * Writes records with opencsv's writer: every cell quoted, quotes doubled, null written as "".
 */
public class CsvListWriter {
	private final CSVWriter out;

	public CsvListWriter(Writer writer, CsvPreference preference) {
		this.out = new CSVWriter(writer, preference.getDelimiterChar(), preference.getQuoteChar(),
				preference.getQuoteChar(), preference.getEndOfLineSymbols());
	}

	public void write(List<?> content) throws IOException {
		String[] cells = new String[content.size()];
		for (int i = 0; i < cells.length; i++) {
			Object o = content.get(i);
			cells[i] = o == null ? "" : o.toString();
		}
		out.writeNext(cells);
	}

	public void write(Object... content) throws IOException {
		write(Arrays.asList(content));
	}

	public void close() throws IOException {
		out.close();
		if (out.checkError()) {
			throw new IOException("CSV write failed");
		}
	}
}
