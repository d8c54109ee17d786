// Stand-in for SuperCSV 1.x's API as this project calls it (no registry serves it).
package org.supercsv.cellprocessor;

import java.util.Map;

import org.supercsv.cellprocessor.ift.BoolCellProcessor;
import org.supercsv.cellprocessor.ift.DateCellProcessor;
import org.supercsv.cellprocessor.ift.DoubleCellProcessor;
import org.supercsv.cellprocessor.ift.LongCellProcessor;
import org.supercsv.cellprocessor.ift.StringCellProcessor;
import org.supercsv.util.CSVContext;

/**
 * Replaces the value by what the map holds for it (null when the map has no entry).
 */
public class HashMapper extends CellProcessorAdaptor implements BoolCellProcessor, DateCellProcessor,
		DoubleCellProcessor, LongCellProcessor, StringCellProcessor {
	private final Map<?, ?> mapping;

	public HashMapper(Map<?, ?> mapping) {
		if (mapping == null) {
			throw new NullPointerException("mapping");
		}
		this.mapping = mapping;
	}

	@Override
	public Object execute(Object value, CSVContext context) {
		return next.execute(mapping.get(value), context);
	}
}
