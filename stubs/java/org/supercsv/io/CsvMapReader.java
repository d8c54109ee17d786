// Stand-in for SuperCSV 1.x's API as this project calls it, with the project's local patch (no registry serves it).
package org.supercsv.io;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.exception.SuperCSVException;
import org.supercsv.prefs.CsvPreference;

/**
 * Reads records into maps keyed by a name mapping: cell i goes under nameMapping[i], a null name
 * leaves the cell out, and a record shorter than the mapping gets "" for the missing cells.
 */
public class CsvMapReader extends AbstractCsvReader {

	public CsvMapReader(Reader reader, CsvPreference preference) {
		super(reader, preference);
	}

	/**
	 * The next record as the header, or null at the end of the file.
	 * @param firstLineCheck if true, fails unless nothing has been read yet
	 */
	public String[] getCSVHeader(boolean firstLineCheck) throws IOException {
		if (firstLineCheck && getRowNumber() > 0) {
			throw new SuperCSVException("CSV header can only be fetched as the first line");
		}
		List<String> cells = readRow();
		return cells == null ? null : cells.toArray(new String[cells.size()]);
	}

	/**
	 * The record number startLine (1-based, blank lines not counted) as the header, the records before
	 * it skipped; null if the file has fewer records.
	 */
	public String[] getCSVHeader(int startLine) throws IOException {
		skipTo(startLine);
		return getCSVHeader(false);
	}

	/** The next record by name, unprocessed; null at the end of the file. */
	public Map<String, String> read(String... nameMapping) throws IOException {
		List<String> cells = readRow();
		if (cells == null) {
			return null;
		}
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < nameMapping.length; i++) {
			if (nameMapping[i] != null) {
				map.put(nameMapping[i], i < cells.size() ? cells.get(i) : "");
			}
		}
		return map;
	}

	/**
	 * The next record by name with processors[i] applied to cell i (null: left as it is); null at the
	 * end of the file. A record whose processors report errors is still returned: see isValid().
	 */
	public Map<String, Object> read(String[] nameMapping, CellProcessor[] processors) throws IOException {
		List<String> cells = readRow();
		if (cells == null) {
			return null;
		}
		List<Object> values = process(cells, processors, nameMapping.length);
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < nameMapping.length; i++) {
			if (nameMapping[i] != null) {
				map.put(nameMapping[i], values.get(i));
			}
		}
		return map;
	}
}
