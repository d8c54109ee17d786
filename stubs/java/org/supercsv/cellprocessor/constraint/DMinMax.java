// Stand-in for SuperCSV 1.x's API as this project calls it (no registry serves it).
package org.supercsv.cellprocessor.constraint;

import org.supercsv.cellprocessor.CellProcessorAdaptor;
import org.supercsv.cellprocessor.ift.DoubleCellProcessor;
import org.supercsv.cellprocessor.ift.StringCellProcessor;
import org.supercsv.util.CSVContext;

/**
 * Turns the value into a Double and checks that it is within [min, max]; records an error otherwise.
 */
public class DMinMax extends CellProcessorAdaptor implements StringCellProcessor, DoubleCellProcessor {
	private final double min;
	private final double max;

	public DMinMax(double min, double max) {
		if (min > max) {
			throw new IllegalArgumentException("min > max: " + min + " > " + max);
		}
		this.min = min;
		this.max = max;
	}

	@Override
	public Object execute(Object value, CSVContext context) {
		if (value == null || value.toString().trim().equals("")) {
			setErrorInfo("第 " + (context.columnNumber + 1) + " 列，输入值不能为空");
			return value;
		}
		double d;
		if (value instanceof Number) {
			d = ((Number) value).doubleValue();
		} else {
			try {
				d = Double.parseDouble(value.toString().trim());
			} catch (NumberFormatException e) {
				setErrorInfo("第 " + (context.columnNumber + 1) + " 列，输入值 \"" + value + "\" 不是合法的数值");
				return null;
			}
		}
		if (Double.isNaN(d) || d < min || d > max) {
			setErrorInfo("第 " + (context.columnNumber + 1) + " 列，输入值 \"" + value + "\" 不在 " + text(min) + " 到 "
					+ text(max) + " 之间");
			return null;
		}
		return next.execute(Double.valueOf(d), context);
	}

	private static String text(double d) {
		return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
	}
}
