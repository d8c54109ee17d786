/*
 * Super CSV cell processor that turns a null or empty cell into null without running the chained
 * processor, and otherwise passes the value on to it.
 */
package com.ixsatec.platform.ext.exchange;

import org.supercsv.cellprocessor.CellProcessorAdaptor;
import org.supercsv.exception.SuperCSVException;
import org.supercsv.util.CSVContext;

public class NotRequired extends CellProcessorAdaptor {
	public NotRequired(CellProcessorAdaptor next) {
		super(next);
	}
	public NotRequired() {
	}
	@Override
	public Object execute(Object value, CSVContext context) throws SuperCSVException {
		if(value==null||value.toString().equals("")){
			return null;
		}
		// A null context also yields null, so the next processor runs only with a context.
		if(context==null){
			return null;
		}
		return next.execute(value, context);
		
	}

}
