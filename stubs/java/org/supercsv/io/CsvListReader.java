// Stand-in for SuperCSV 1.x's API as this project calls it (no registry serves it).
package org.supercsv.io;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.prefs.CsvPreference;

public class CsvListReader extends AbstractCsvReader {

	public CsvListReader(Reader reader, CsvPreference preference) {
		super(reader, preference);
	}

	/** The cells of the next record, or null at the end of the file. */
	public List<String> read() throws IOException {
		return readRow();
	}

	/**
	 * The next record with processors[i] applied to cell i (null, or no processor: left as it is),
	 * results as text; null at the end of the file.
	 */
	public List<String> read(CellProcessor[] processors) throws IOException {
		List<String> cells = readRow();
		if (cells == null) {
			return null;
		}
		List<String> result = new ArrayList<String>(cells.size());
		for (Object value : process(cells, processors, cells.size())) {
			result.add(value == null ? null : value.toString());
		}
		return result;
	}
}
