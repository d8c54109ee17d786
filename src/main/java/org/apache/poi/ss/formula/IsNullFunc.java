/*
 * Spreadsheet formula function taking one argument and returning a boolean. It is TRUE when the
 * value is an error, a blank cell, a null or whitespace-only string, or the number zero. Any other
 * value gives FALSE, and a call with other than one argument gives #VALUE!.
 */
package org.apache.poi.ss.formula;

import org.apache.poi.ss.formula.eval.BlankEval;
import org.apache.poi.ss.formula.eval.BoolEval;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.NumberEval;
import org.apache.poi.ss.formula.eval.RefEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;

public class IsNullFunc implements FreeRefFunction {

	@Override
	public ValueEval evaluate(ValueEval[] args, OperationEvaluationContext ec) {
		switch (args.length) {
			case 1:
				ValueEval arg = args[0];
				// A reference is replaced by the value in its cell, so the checks below test cell
				// content rather than the reference object itself.
				if(arg instanceof RefEval){
					RefEval re=(RefEval) arg;
					arg=re.getInnerValueEval();
				}
				
				if(arg instanceof ErrorEval){
					BoolEval be=BoolEval.valueOf(true);
					return be;
				}
				if(arg instanceof StringEval){
					String val=((StringEval)arg).getStringValue();
					return BoolEval.valueOf(val==null||val.trim().equals(""));
				}
				if(arg instanceof NumberEval){
					return BoolEval.valueOf(((NumberEval)arg).getNumberValue()==0);
				}
				if(arg instanceof BlankEval){
					return BoolEval.valueOf(true);
				}
				return BoolEval.valueOf(false);
			default:
				return ErrorEval.VALUE_INVALID;
		}
	}

}
