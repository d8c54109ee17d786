/*
 * Formula function that ignores its arguments and returns TRUE exactly when the transaction
 * context reports that evaluation is running inside a trigger.
 */
package org.apache.poi.ss.formula;

import com.ixsatec.platform.runtime.TransactionContext;

import org.apache.poi.ss.formula.eval.BoolEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;

public class IsOperateInTrigger implements FreeRefFunction{

	@Override
	public ValueEval evaluate(ValueEval[] args, OperationEvaluationContext ec) {
		return BoolEval.valueOf(TransactionContext.isInTrigger());
	}

}
