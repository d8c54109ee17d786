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
 * 第一个参数是否包含后面参数之一：MFCONTAINS(值, 项1, 项2, ...)
 * 第一个参数为列表 $V(a,b,...)$ 时判断列表元素，否则判断子串
 */
public class ContainsFunc implements FreeRefFunction {

	@Override
	public ValueEval evaluate(ValueEval[] args, OperationEvaluationContext ec) {
		if (args.length < 2) {
			return ErrorEval.VALUE_INVALID;
		}
		ValueEval arg = unwrap(args[0]);
		if (arg instanceof ErrorEval) {
			return arg;
		}
		String value = text(arg);
		if (value == null) {
			return BoolEval.FALSE;
		}
		String[] elements = null;
		if (value.startsWith("$V(") && value.endsWith(")$")) {
			elements = value.substring(3, value.length() - 2).split(",");
		}
		for (int i = 1; i < args.length; i++) {
			ValueEval argi = unwrap(args[i]);
			if (argi instanceof ErrorEval) {
				return argi;
			}
			String item = text(argi);
			if (item == null || item.length() == 0) {
				continue;
			}
			String[] items = new String[] { item };
			if (item.startsWith("$V(") && item.endsWith(")$")) {
				items = item.substring(3, item.length() - 2).split(",");
			}
			for (String it : items) {
				if (it.length() == 0) {
					continue;
				}
				if (elements != null) {
					for (String e : elements) {
						if (e.trim().equals(it.trim())) {
							return BoolEval.TRUE;
						}
					}
				} else if (value.indexOf(it) > -1) {
					return BoolEval.TRUE;
				}
			}
		}
		return BoolEval.FALSE;
	}

	private ValueEval unwrap(ValueEval arg) {
		if (arg instanceof RefEval) {
			RefEval re = (RefEval) arg;
			return re.getInnerValueEval();
		}
		return arg;
	}

	private String text(ValueEval arg) {
		if (arg instanceof StringEval) {
			return ((StringEval) arg).getStringValue();
		}
		if (arg instanceof NumberEval) {
			double d = ((NumberEval) arg).getNumberValue();
			if (d == Math.rint(d) && Math.abs(d) < 1e15) {
				return String.valueOf((long) d);
			}
			return ((NumberEval) arg).getStringValue();
		}
		if (arg instanceof BoolEval) {
			return ((BoolEval) arg).getStringValue();
		}
		if (arg instanceof BlankEval) {
			return null;
		}
		return null;
	}
}
