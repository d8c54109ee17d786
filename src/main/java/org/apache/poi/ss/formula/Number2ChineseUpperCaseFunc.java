/*
 * Spreadsheet function that turns a number into text through ChineseUpperCase. It takes one to
 * three arguments: the value, a digit count and a mode flag. Each argument is first unwrapped from
 * a cell reference, and an error value in it is returned unchanged. The digit count and flag fall
 * back to 2 and 0 when absent or not numeric, and the flag picks which of two ChineseUpperCase
 * conversions produces the returned string.
 */
package org.apache.poi.ss.formula;

import org.apache.poi.ss.formula.eval.BlankEval;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.NumberEval;
import org.apache.poi.ss.formula.eval.RefEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;

public class Number2ChineseUpperCaseFunc implements FreeRefFunction {
    public Number2ChineseUpperCaseFunc() {
    }

    public ValueEval evaluate(ValueEval args[], OperationEvaluationContext ec) {
        // Only the count is checked here; with one or two arguments the later args[] reads throw
        // and are swallowed, so the defaults are kept.
        switch (args.length) {
        case 1:
            break;
        case 2:
            break;
        case 3:
            break;
        default:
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
        // NaN marks an unusable value: text that fails to parse, or any type other than text,
        // number or blank, leaves it NaN and yields #NUM!.
        double val = Double.NaN;
        try {
            if (arg instanceof StringEval) {
                val = Double.parseDouble(((StringEval) arg).getStringValue());
            } else
            if (arg instanceof NumberEval) {
                val = ((NumberEval) arg).getNumberValue();
            } else
            if (arg instanceof BlankEval) {
                val = 0.0D;
            }
        }
        catch (Exception ex) { }
        if (Double.isNaN(val)) {
            return ErrorEval.NUM_ERROR;
        }
        // intValue truncates a fractional count toward zero, so 2.9 gives 2 and -1.5 gives -1;
        // text or blank keeps the default 2.
        Integer digits = Integer.valueOf(2);
        try {
            ValueEval arg1 = args[1];
            if (arg1 != null) {
                if (arg1 instanceof RefEval) {
                    RefEval re = (RefEval) arg1;
                    arg1 = re.getInnerValueEval();
                }
                if (arg1 instanceof ErrorEval) {
                    return arg1;
                }
            }
            if (arg1 instanceof NumberEval) {
                NumberEval ne = (NumberEval) arg1;
                digits = Integer.valueOf((new Double(ne.getNumberValue())).intValue());
            }
        }
        catch (Exception ex) { }
        int small = 0;
        try {
            ValueEval arg2 = args[2];
            if (arg2 != null) {
                if (arg2 instanceof RefEval) {
                    RefEval re = (RefEval) arg2;
                    arg2 = re.getInnerValueEval();
                }
                if (arg2 instanceof ErrorEval) {
                    return arg2;
                }
            }
            if (arg2 instanceof NumberEval) {
                NumberEval ne = (NumberEval) arg2;
                small = (new Double(ne.getNumberValue())).intValue();
            }
        }
        catch (Exception ex) { }
        ChineseUpperCase cuc = new ChineseUpperCase();
        // Any non-zero flag after truncation, such as 1 or -3, selects the second conversion; 0.5
        // truncates to 0 and selects the first.
        if (small == 0) {
            return new StringEval(cuc.NumToRMBStr(val, digits.intValue()));
        } else {
            return new StringEval(cuc.NumToRMBStrSmall(val, digits.intValue()));
        }
    }
}
