/*
 * Rewrites the CSV produced by the parent class so that coded cell values become display text.
 * Dropdown numbers become option labels, checkbox values go through ChekboxProcessor, and tree
 * codes become node paths. The first three rows are copied unchanged, the rest are read through
 * one processor per column, and the result is written to a temporary file that then replaces the
 * original. Any error marks the progress corrupted and sets it as the status.
 */
package com.ixsatec.platform.ext.exchange.export;

import com.ixsatec.platform.ext.exchange.NotRequired;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javolution.util.FastMap;

import org.supercsv.cellprocessor.HashMapper;
import org.supercsv.cellprocessor.ParseInt;
import org.supercsv.cellprocessor.constraint.ChekboxProcessor;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvListReader;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class PostProcessCSVWriter extends CSVWriter {

	private CellProcessor[] processors;

	@Override
	public void exportData() {
		try {
			super.exportData();

			// set up the processors, null means no processing for that column
			buildProcessors();
			List<String> line = null;
			// create the CSV reader and writer, and copy the header lines as-is (no processing)
			CsvListReader reader = new CsvListReader(new FileReader(filePath), CsvPreference.EXCEL_PREFERENCE);
			CsvListWriter writer = new CsvListWriter(new FileWriter(filePath + "tmp"), CsvPreference.EXCEL_PREFERENCE);
			writer.write(reader.read()); // copy first three lines unprocessed
			writer.write(reader.read());
			writer.write(reader.read());

			while ((line = reader.read(processors)) != null) {
				writer.write(line);
			}

			// replace the original file with the processed one
			writer.close();
			reader.close();
			new File(filePath).delete();
			new File(filePath + "tmp").renameTo(new File(filePath));
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.log(ex.getMessage(), 2);
			progress.setCorrupted(true);
			progress.setStatus(ex.getMessage());
		}
	}

	/**
	 * Column order must match the CSV. There is an unprocessed slot for the row number when
	 * exportNumber is set, then one slot per selected field in list order, with null for field
	 * types that need no mapping.
	 */
	protected void buildProcessors() {
		List<CellProcessor> tmp = new ArrayList<CellProcessor>();
		if (this.isExportNumber())
			tmp.add(null);// row.num
		for (String fieldName : this.selectedFieldNames) {
			String fieldType = getFormView().fieldType(fieldName);
			if ("dropdown_list".equals(fieldType)) {
				tmp.add(this.buildDropdownProcessor(fieldName));
			} else if ("checkbox".equals(fieldType)) {
				tmp.add(this.buildCheckboxProcessor(fieldName));
			} else if ("tree".equals(fieldType)) {
				tmp.add(this.buildTreeProcessor(fieldName));
			} else {
				tmp.add(null);
			}
		}

		processors = tmp.toArray(new CellProcessor[0]);
	}

	private CellProcessor buildTreeProcessor(String fieldName) {
		String coding = getFormView().treeCoding(fieldName);
		// The coding is read as comma-separated tokens taken four at a time, and the first token
		// of each group is the lookup key; for a,b,c,d,e,f,g,h the keys are a and e.
		String[] nodes = coding.split(",");
		Map<Object, Object> nodePaths = new FastMap();
		for (int i = 0; i < nodes.length; i += 4) {
			nodePaths.put(nodes[i], getFormView().treeNodePath(fieldName, nodes[i]));
		}
		return new NotRequired(new HashMapper(nodePaths));
	}

	private CellProcessor buildDropdownProcessor(String fieldName) {
		Map<? extends Object, ? extends Object> options = getFormView().dropdownOptions(fieldName);
		// ParseInt turns the cell into an Integer before the lookup, matching the Integer keys of
		// the option map.
		return new NotRequired(new ParseInt(new HashMapper(options)));
	}

	private CellProcessor buildCheckboxProcessor(String fieldName) {
		Map<Integer, String> options = getFormView().dropdownOptions(fieldName);
		// The Integer keys are re-keyed by their string form before being given to the checkbox
		// processor; for example, 3 becomes "3".
		Map<String, String> optionsNew = new FastMap();
		for (Integer key : options.keySet()) {
			optionsNew.put(key.toString(), options.get(key));
		}
		ChekboxProcessor cp = new ChekboxProcessor();
		cp.setValueMap(optionsNew);
		return new NotRequired(cp);
	}
}
