package org.apache.poi.ss.formula;

import org.apache.poi.ss.formula.eval.BlankEval;
import org.apache.poi.ss.formula.eval.BoolEval;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.NumberEval;
import org.apache.poi.ss.formula.eval.RefEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;

/**
 * 把数字转换为文本，使数字和字符串相加时按字符串连接：MFCHAR(数字)
 */
public class CharFunc implements FreeRefFunction {

	@Override
	public ValueEval evaluate(ValueEval[] args, OperationEvaluationContext ec) {
		switch (args.length) {
			case 1:
				ValueEval arg = args[0];
				if (arg instanceof RefEval) {
					RefEval re = (RefEval) arg;
					arg = re.getInnerValueEval();
				}
				if (arg instanceof ErrorEval) {
					return arg;
				}
				if (arg instanceof BlankEval) {
					return new StringEval("");
				}
				if (arg instanceof NumberEval) {
					double d = ((NumberEval) arg).getNumberValue();
					if (d == Math.rint(d) && Math.abs(d) < 1e15) {
						return new StringEval(String.valueOf((long) d));
					}
					return new StringEval(((NumberEval) arg).getStringValue());
				}
				if (arg instanceof BoolEval) {
					return new StringEval(((BoolEval) arg).getStringValue());
				}
				if (arg instanceof StringEval) {
					return arg;
				}
				return ErrorEval.VALUE_INVALID;
			default:
				return ErrorEval.VALUE_INVALID;
		}
	}
}
