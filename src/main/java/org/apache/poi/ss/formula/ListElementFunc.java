/*
 * Formula function that takes a 1-based index and a list string wrapped as $V(...)$, and returns
 * the item at that position as text. Both arguments are read through cell references, and an error
 * in either is passed back unchanged. Every other bad input gives #VALUE!: a wrong argument count,
 * an unparsable or non-positive index, a non-string list, a missing wrapper, or an index past the
 * end.
 */
package org.apache.poi.ss.formula;

import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.NumberEval;
import org.apache.poi.ss.formula.eval.RefEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;

public class ListElementFunc implements FreeRefFunction {

    @Override
    public ValueEval evaluate(ValueEval[] args, OperationEvaluationContext ec) {
        switch (args.length) {
            case 2:
                
                ValueEval arg = args[0];
                if (arg instanceof RefEval) {
                    RefEval re = (RefEval) arg;
                    arg = re.getInnerValueEval();
                }
                if (arg instanceof ErrorEval) {
                    return arg;
                }
                
                ValueEval arg1 = args[1];
                if (arg1 instanceof RefEval) {
                    RefEval re = (RefEval) arg1;
                    arg1 = re.getInnerValueEval();
                }
                if (arg1 instanceof ErrorEval) {
                    return arg1;
                }

                Integer index = null;
                String vector = null;
                
                if (arg instanceof StringEval) {
                    try {
                        index = Integer.parseInt(((StringEval) arg).getStringValue());
                    } catch (Exception ex) {}
                } else if (arg instanceof NumberEval) {
                    try {
                        // A numeric index is truncated toward zero, so 2.9 selects the second item
                        // and 0.5 becomes 0 and is rejected below.
                        index = new Double(((NumberEval) arg).getNumberValue()).intValue();
                    } catch (Exception ex) {}
                }
                if (arg1 instanceof StringEval) {
                    try {
                        vector = ((StringEval) arg1).getStringValue();
                    } catch (Exception ex) {}
                }
                
                if (index == null || index < 1 || vector == null) { return ErrorEval.VALUE_INVALID; }
                
                // Example: "$V(a,b,c)$" becomes "a,b,c", which splits to [a,b,c], and index 2
                // returns "b". Items are not trimmed, so "$V(a, b)$" with index 2 yields " b".
                if (vector.startsWith("$V(") && vector.endsWith(")$")) { 
                    vector = vector.substring(3, vector.length() - 2); 
                } else {
                    return ErrorEval.VALUE_INVALID;
                }
                
                // String.split drops trailing empty items, so "$V(a,b,)$" has two parts and index
                // 3 lands in the catch.
                String[] parts = vector.split(",");
                try { return new StringEval(parts[index - 1]); } catch (Exception ex) {
                    return ErrorEval.VALUE_INVALID;
                }
            default:
                return ErrorEval.VALUE_INVALID;
        }
    }

}
