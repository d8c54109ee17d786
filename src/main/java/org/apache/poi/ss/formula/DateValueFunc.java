package org.apache.poi.ss.formula;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.poi.ss.formula.eval.BlankEval;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.NumberEval;
import org.apache.poi.ss.formula.eval.RefEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;
import org.apache.poi.ss.usermodel.DateUtil;

/**
 * 得到日期值：MFDATEVALUE("2014-05-01 12:30:00")，返回日期的数值（可参加日期运算）
 */
public class DateValueFunc implements FreeRefFunction {

	private static final String[] PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
			"yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd", "yyyy年MM月dd日 HH:mm:ss", "yyyy年MM月dd日",
			"HH:mm:ss", "HH:mm" };

	@Override
	public ValueEval evaluate(ValueEval[] args, OperationEvaluationContext ec) {
		if (args.length != 1) {
			return ErrorEval.VALUE_INVALID;
		}
		ValueEval arg = args[0];
		if (arg instanceof RefEval) {
			RefEval re = (RefEval) arg;
			arg = re.getInnerValueEval();
		}
		if (arg instanceof ErrorEval) {
			return arg;
		}
		if (arg instanceof NumberEval) {
			return arg;
		}
		if (arg instanceof BlankEval) {
			return ErrorEval.VALUE_INVALID;
		}
		if (!(arg instanceof StringEval)) {
			return ErrorEval.VALUE_INVALID;
		}
		String text = ((StringEval) arg).getStringValue().trim();
		for (String pattern : PATTERNS) {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			sdf.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = sdf.parse(text, pos);
			if (d != null && pos.getIndex() == text.length()) {
				if (pattern.startsWith("HH")) {
					// 只有时间时返回一天中的小数部分
					return new NumberEval(DateUtil.convertTime(text.length() == 5 ? text + ":00" : text));
				}
				return new NumberEval(DateUtil.getExcelDate(d));
			}
		}
		try {
			return new NumberEval(Double.parseDouble(text));
		} catch (Exception ex) {
		}
		return ErrorEval.VALUE_INVALID;
	}
}
