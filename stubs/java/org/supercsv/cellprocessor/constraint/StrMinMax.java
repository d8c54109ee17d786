// Stand-in for SuperCSV 1.x's API as this project calls it (no registry serves it).
package org.supercsv.cellprocessor.constraint;

import org.supercsv.cellprocessor.CellProcessorAdaptor;
import org.supercsv.cellprocessor.ift.StringCellProcessor;
import org.supercsv.util.CSVContext;

/**
 * Checks that the text's length is within [min, max]; records an error otherwise (as the patched processors do).
 */
public class StrMinMax extends CellProcessorAdaptor implements StringCellProcessor {
	private final long min;
	private final long max;

	public StrMinMax(long min, long max) {
		if (min > max) {
			throw new IllegalArgumentException("min > max: " + min + " > " + max);
		}
		this.min = min;
		this.max = max;
	}

	@Override
	public Object execute(Object value, CSVContext context) {
		String s = value == null ? "" : value.toString();
		if (s.length() == 0 && min > 0) {
			setErrorInfo("第 " + (context.columnNumber + 1) + " 列，输入值不能为空");
			return value;
		}
		if (s.length() < min || s.length() > max) {
			setErrorInfo("第 " + (context.columnNumber + 1) + " 列，输入值 \"" + s + "\" 的长度 " + s.length()
					+ " 不在 " + min + " 到 " + max + " 之间");
			return null;
		}
		return next.execute(s, context);
	}
}
