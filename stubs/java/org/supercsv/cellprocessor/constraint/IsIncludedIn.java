// Stand-in for SuperCSV 1.x's API as this project calls it (no registry serves it).
package org.supercsv.cellprocessor.constraint;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.supercsv.cellprocessor.CellProcessorAdaptor;
import org.supercsv.cellprocessor.ift.BoolCellProcessor;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.cellprocessor.ift.DateCellProcessor;
import org.supercsv.cellprocessor.ift.DoubleCellProcessor;
import org.supercsv.cellprocessor.ift.LongCellProcessor;
import org.supercsv.cellprocessor.ift.StringCellProcessor;
import org.supercsv.util.CSVContext;

/**
 * Checks that the value (a trimmed text) is one of the possible values; records an error otherwise.
 */
public class IsIncludedIn extends CellProcessorAdaptor implements BoolCellProcessor, DateCellProcessor,
		DoubleCellProcessor, LongCellProcessor, StringCellProcessor {
	private final Set<Object> possibleValues;

	public IsIncludedIn(Object[] possibleValues, CellProcessor next) {
		super(next);
		this.possibleValues = new HashSet<Object>(Arrays.asList(possibleValues));
	}

	@Override
	public Object execute(Object value, CSVContext context) {
		if (value == null || value.toString().trim().equals("")) {
			setErrorInfo("第 " + (context.columnNumber + 1) + " 列，输入值不能为空");
			return value;
		}
		Object v = value instanceof String ? ((String) value).trim() : value;
		if (!possibleValues.contains(v)) {
			setErrorInfo("第 " + (context.columnNumber + 1) + " 列，输入值 \"" + value + "\" 未在选项中找到对应值");
			return null;
		}
		return next.execute(v, context);
	}
}
