/*
 * Formula function whose every evaluation throws NoPriviledgeException with the "auth.cantRead"
 * message, looked up for the current transaction's language, so it never returns a value.
 */
package org.apache.poi.ss.formula;

import com.ixsatec.platform.helper.MessageBundle;
import com.ixsatec.platform.runtime.TransactionContext;

import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;

public class NoPriviedlgeFunc implements FreeRefFunction {

	@Override
	public ValueEval evaluate(ValueEval[] args, OperationEvaluationContext ec) {
		throw new NoPriviledgeException(MessageBundle.getMessage("auth.cantRead",TransactionContext.getCurrentI18N()));	
	}
}
