// Stand-in for SuperCSV 1.x's API as this project calls it, with the project's local patch (no registry serves it).
package org.supercsv.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.exception.SuperCSVException;
import org.supercsv.prefs.CsvPreference;
import org.supercsv.util.CSVContext;

import au.com.bytecode.opencsv.CSVParser;

/**
 * Reads CSV records with opencsv's parser. Blank lines between records are skipped, a leading
 * byte order mark is dropped, and a line break inside a quoted cell comes back as "\n".
 * Processor errors (the patched setErrorInfo, or a thrown exception) do not stop the reading:
 * they make the record invalid, see isValid() and getCurrentException().
 */
public abstract class AbstractCsvReader {
	private final BufferedReader in;
	private final CsvPreference preference;
	private int lineNumber;
	private int rowNumber;
	private List<String> lineBeforeProcessed;
	private SuperCSVException currentException;

	protected AbstractCsvReader(Reader reader, CsvPreference preference) {
		this.in = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
		this.preference = preference;
	}

	/** The file line (1-based) where the record last read ends. */
	public int getLineNumber() {
		return lineNumber;
	}

	/** Whether no processor reported an error on the record last read. */
	public boolean isValid() {
		return currentException == null;
	}

	/** The errors of the record last read, or null when it is valid. */
	public SuperCSVException getCurrentException() {
		return currentException;
	}

	/** The cells of the record last read, as they stood in the file. */
	public List<String> getLineBeforeProcessed() {
		return lineBeforeProcessed;
	}

	public void close() throws IOException {
		in.close();
	}

	/** The cells of the next record, or null at the end of the file. */
	protected List<String> readRow() throws IOException {
		currentException = null;
		lineBeforeProcessed = null;
		// a fresh parser per record: opencsv 2.3 keeps some state from one line to the next
		CSVParser parser = new CSVParser(preference.getDelimiterChar(), preference.getQuoteChar(),
				CSVParser.NULL_CHARACTER, false, true);
		List<String> cells = null;
		while (cells == null || parser.isPending()) {
			String line = in.readLine();
			if (line == null) {
				if (cells == null) {
					return null;
				}
				cells.addAll(Arrays.asList(parser.parseLineMulti(null))); // unclosed quote at the end: keep its text
				break;
			}
			lineNumber++;
			if (lineNumber == 1 && line.startsWith("\uFEFF")) {
				line = line.substring(1);
			}
			if (cells == null && line.length() == 0) {
				continue;
			}
			if (cells == null) {
				cells = new ArrayList<String>();
			}
			cells.addAll(Arrays.asList(parser.parseLineMulti(line)));
		}
		rowNumber++;
		lineBeforeProcessed = new ArrayList<String>(cells);
		return cells;
	}

	/** Skips records so that the next one read is the record number n (1-based) of the file. */
	protected void skipTo(int n) throws IOException {
		while (rowNumber < n - 1 && readRow() != null) {
		}
	}

	protected int getRowNumber() {
		return rowNumber;
	}

	/**
	 * Runs the processors over the first n cells (missing cells count as ""; a null processor passes the
	 * cell on as it is) and records their errors.
	 */
	protected List<Object> process(List<String> cells, CellProcessor[] processors, int n) {
		List<Object> result = new ArrayList<Object>(n);
		List<String> errors = new ArrayList<String>();
		Throwable cause = null;
		CSVContext context = null;
		for (int i = 0; i < n; i++) {
			String cell = i < cells.size() ? cells.get(i) : "";
			CellProcessor p = processors != null && i < processors.length ? processors[i] : null;
			if (p == null) {
				result.add(cell);
				continue;
			}
			CSVContext here = new CSVContext(lineNumber, i);
			Object value;
			p.setErrorInfo(null);
			try {
				value = p.execute(cell, here);
			} catch (RuntimeException e) {
				value = null;
				errors.add(e instanceof SuperCSVException ? e.getMessage()
						: "第 " + (i + 1) + " 列，输入值 \"" + cell + "\" 无法处理：" + e);
				if (cause == null) {
					cause = e;
				}
				context = context == null ? here : context;
			}
			if (p.getErrorInfo() != null) {
				errors.add(p.getErrorInfo());
				context = context == null ? here : context;
			}
			result.add(value);
		}
		for (int i = n; i < cells.size(); i++) {
			if (cells.get(i) != null && cells.get(i).trim().length() > 0) {
				errors.add("第 " + (i + 1) + " 列，输入值 \"" + cells.get(i) + "\" 超出表头的 " + n + " 列");
				break;
			}
		}
		if (!errors.isEmpty()) {
			currentException = new SuperCSVException(join(errors), context, cause);
		}
		return result;
	}

	private static String join(List<String> errors) {
		StringBuilder sb = new StringBuilder();
		for (String e : errors) {
			if (sb.length() > 0) {
				sb.append("；");
			}
			sb.append(e);
		}
		return sb.toString();
	}
}
