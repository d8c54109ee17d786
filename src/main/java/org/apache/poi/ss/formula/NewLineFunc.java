/*
 * Formula function that ignores any arguments and always returns a one-character string holding a
 * line feed.
 */
package org.apache.poi.ss.formula;

import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;

public class NewLineFunc implements FreeRefFunction {

	@Override
	public ValueEval evaluate(ValueEval[] args, OperationEvaluationContext ec) {
		return new StringEval("\n");
	}

}
