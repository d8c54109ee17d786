// Stand-in for SuperCSV 1.x's API as this project calls it (no registry serves it).
package org.supercsv.cellprocessor;

import org.supercsv.cellprocessor.ift.BoolCellProcessor;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.cellprocessor.ift.DateCellProcessor;
import org.supercsv.cellprocessor.ift.DoubleCellProcessor;
import org.supercsv.cellprocessor.ift.LongCellProcessor;
import org.supercsv.cellprocessor.ift.StringCellProcessor;
import org.supercsv.util.CSVContext;

/**
 * The end of every chain: returns the value unchanged. One shared instance, so it keeps no link back.
 */
public class NullObjectPattern extends CellProcessorAdaptor implements BoolCellProcessor, DateCellProcessor,
		DoubleCellProcessor, LongCellProcessor, StringCellProcessor {
	public static final NullObjectPattern INSTANCE = new NullObjectPattern();

	private NullObjectPattern() {
	}

	@Override
	public Object execute(Object value, CSVContext context) {
		return value;
	}

	@Override
	public void setPrev(CellProcessor prev) {
	}
}
