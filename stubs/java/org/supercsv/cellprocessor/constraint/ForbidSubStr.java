// Stand-in for SuperCSV 1.x's API as this project calls it (no registry serves it).
package org.supercsv.cellprocessor.constraint;

import org.supercsv.cellprocessor.CellProcessorAdaptor;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.cellprocessor.ift.StringCellProcessor;
import org.supercsv.util.CSVContext;

/**
 * Checks that the text contains none of the forbidden substrings; records an error otherwise.
 */
public class ForbidSubStr extends CellProcessorAdaptor implements StringCellProcessor {
	private final String[] forbiddenSubStrings;

	public ForbidSubStr(String... forbiddenSubStrings) {
		this.forbiddenSubStrings = forbiddenSubStrings.clone();
	}

	public ForbidSubStr(String[] forbiddenSubStrings, CellProcessor next) {
		super(next);
		this.forbiddenSubStrings = forbiddenSubStrings.clone();
	}

	@Override
	public Object execute(Object value, CSVContext context) {
		if (value != null) {
			String s = value.toString();
			for (String forbidden : forbiddenSubStrings) {
				if (forbidden != null && forbidden.length() > 0 && s.contains(forbidden)) {
					setErrorInfo("第 " + (context.columnNumber + 1) + " 列，输入值 \"" + s + "\" 含有不允许的内容 \""
							+ forbidden + "\"");
					return null;
				}
			}
		}
		return next.execute(value, context);
	}
}
