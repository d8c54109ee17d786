/*
 * Rewrites the CSV that the base export leaves at filePath, so that dropdown and tree columns hold
 * mapped values instead of stored codes. After the parent export, buildProcessors makes one Super
 * CSV cell processor per column. The file is then copied to filePath+"tmp", passing every row
 * after the first three through those processors, and the copy replaces the original. Failures
 * mark progress corrupted rather than propagating.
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
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvListReader;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * 对下拉列表和树字段的导出值进行转换
 */
public class PostProcessCSVWriter extends CSVWriter {
	private CellProcessor[] processors;
	@Override
	public void exportData() {
		try {
			super.exportData();
			buildProcessors();
			List<String> line = null;
			CsvListReader reader = new CsvListReader(new FileReader(filePath),
					CsvPreference.EXCEL_PREFERENCE);
			CsvListWriter writer = new CsvListWriter(new FileWriter(filePath + "tmp"),
					CsvPreference.EXCEL_PREFERENCE);
			// The first three rows are copied unchanged; only rows after them go through the
			// processors.
			writer.write(reader.read());
			writer.write(reader.read());
			writer.write(reader.read());
			// Super CSV needs one processor per column, so the array from buildProcessors must
			// match the column layout of the data rows.
			while ((line = reader.read(processors)) != null) {
				writer.write(line);
			}
			writer.close();
			reader.close();
			new File(filePath).delete();
			new File(filePath + "tmp").renameTo(new File(filePath));
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.log(ex.getMessage(), 2);
			this.progress.setCorrupted(true);
			this.progress.setStatus(ex.getMessage());
		}
	}

	/**
	 * A null processor leaves its cell unchanged. The leading null keeps the array aligned with
	 * the columns when number export is on.
	 */
	protected void buildProcessors() {
		List<CellProcessor> tmp = new ArrayList<CellProcessor>();
		if(isExportNumber()){
			tmp.add(null);
		}
		for (String fieldName : selectedFieldNames) {
			String fieldType = getForm().fieldType(fieldName);
			if ("dropdown_list".equals(fieldType)) {
				tmp.add(buildDropdownProcessor(fieldName));
			} else if ("tree".equals(fieldType)) {
				tmp.add(buildTreeProcessor(fieldName));
			} else {
				tmp.add(null);
			}
		}
		processors = tmp.toArray(new CellProcessor[0]);
	}

	/**
	 * The coding string is split on commas, and every third item (indices 0, 3, 6…) is taken as a
	 * node code. For "a,x,y,b,z,w" the map gets keys a and b, each mapped to its node path.
	 */
	private CellProcessor buildTreeProcessor(String fieldName) {
		String coding = getForm().treeCoding(fieldName);
		String[] nodes = coding.split(",");
		Map<Object,Object> nodePaths = new FastMap<Object,Object>();
		for(int i = 0; i< nodes.length;i+=3){
			nodePaths.put(nodes[i], getForm().treeNodePath(fieldName,
					nodes[i]));
		}
		return new NotRequired(new HashMapper(nodePaths));
		
	}

	private CellProcessor buildDropdownProcessor(String fieldName) {
		Map<? extends Object,? extends Object> options = getForm().dropdownOptions(
				fieldName);
		// The cell is parsed to an Integer before the lookup, so it only matches options whose
		// keys are integers.
		return new NotRequired(new ParseInt(new HashMapper(options)));
	}

}
