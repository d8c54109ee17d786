/*
 * Formula function that counts the comma-separated items in a list string of the form $V(...)$. A
 * reference is read from its cell and an error value is returned unchanged. A non-string value or
 * text without the wrapper counts as zero items, and only a wrong argument count gives #VALUE!.
 */
package org.apache.poi.ss.formula;

import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.NumberEval;
import org.apache.poi.ss.formula.eval.RefEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;

public class ListSizeFunc implements FreeRefFunction {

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
                
                String vector = null;
                
                if (arg instanceof StringEval) {
                    try {
                        vector = ((StringEval) arg).getStringValue();
                    } catch (Exception ex) {}
                }
                
                if (vector == null) { return NumberEval.ZERO; }
                
                if (vector.startsWith("$V(") && vector.endsWith(")$")) { 
                    vector = vector.substring(3, vector.length() - 2); 
                } else {
                    return NumberEval.ZERO;
                }
                
                String[] parts = vector.split(",");
                // Splitting an empty or blank body yields one blank part, which is reported as 0
                // rather than 1. For example, "$V( )$" gives 0 while "$V(a,b)$" gives 2, and
                // trailing empties are dropped, so "$V(a,,)$" gives 1.
                if (parts.length == 1 && parts[0].trim().length() == 0) { return NumberEval.ZERO; }
                return new NumberEval(parts.length);
            default:
                return ErrorEval.VALUE_INVALID;
        }
    }

}
