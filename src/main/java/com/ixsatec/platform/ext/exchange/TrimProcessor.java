package com.ixsatec.platform.ext.exchange;

import org.supercsv.cellprocessor.CellProcessorAdaptor;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.exception.SuperCSVException;
import org.supercsv.util.CSVContext;

/**
 * 去掉单元格值（如序号）两端的空白后交给下一环节
 */
public class TrimProcessor extends CellProcessorAdaptor {

	public TrimProcessor() {
		super();
	}

	public TrimProcessor(CellProcessor next) {
		super(next);
	}

	@Override
	public Object execute(Object value, CSVContext context) throws SuperCSVException {
		setOriginalValue(value);
		if (value instanceof String) {
			value = ((String) value).trim();
		}
		return next.execute(value, context);
	}
}
