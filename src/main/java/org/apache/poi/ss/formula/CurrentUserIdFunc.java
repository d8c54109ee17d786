package org.apache.poi.ss.formula;

import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.TransactionContext;

import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;

/**
 * 当前用户帐号：MFUSERID()
 */
public class CurrentUserIdFunc implements FreeRefFunction {

	@Override
	public ValueEval evaluate(ValueEval[] args, OperationEvaluationContext ec) {
		if (args.length != 0) {
			return ErrorEval.VALUE_INVALID;
		}
		SecurityContext sc = TransactionContext.getSecurityContext();
		if (sc == null || sc.getUserId() == null) {
			return ErrorEval.VALUE_INVALID;
		}
		return new StringEval(sc.getUserId());
	}
}
