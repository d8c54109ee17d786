/*
 * Formula predicate that reports whether one slash-separated node path is a direct child of
 * another, taking the second argument as the node and the third as the parent. All three arguments
 * are unwrapped from cell references, and any error value is returned unchanged. String values are
 * then read. A missing path or a failed test gives FALSE.
 */
package org.apache.poi.ss.formula;

import org.apache.poi.ss.formula.eval.BoolEval;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.RefEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;

public class TreeIsChildrenOfFunc implements FreeRefFunction {
    public TreeIsChildrenOfFunc() {
    }

    /**
     * Exactly three arguments are required, and any other count gives #VALUE!. Errors are checked
     * in argument order, so when several are errors the first one wins.
     */
    public ValueEval evaluate(ValueEval args[], OperationEvaluationContext ec) {
        switch (args.length) {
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
        ValueEval arg1 = args[1];
        if (arg1 instanceof RefEval) {
            RefEval re = (RefEval) arg1;
            arg1 = re.getInnerValueEval();
        }
        if (arg1 instanceof ErrorEval) {
            return arg1;
        }
        ValueEval arg2 = args[2];
        if (arg2 instanceof RefEval) {
            RefEval re = (RefEval) arg2;
            arg2 = re.getInnerValueEval();
        }
        if (arg2 instanceof ErrorEval) {
            return arg2;
        }
        String fieldLabel = null;
        String nodePath = null;
        String parentNodePath = null;
        // Values that are not strings, such as numbers or blanks, leave the matching path null,
        // and a null node or parent path leads to FALSE.
        if (arg instanceof StringEval) {
            try {
                fieldLabel = ((StringEval) arg).getStringValue();
            }
            catch (Exception ex) { }
        }
        if (arg1 instanceof StringEval) {
            try {
                nodePath = ((StringEval) arg1).getStringValue();
            }
            catch (Exception ex) { }
        }
        if (arg2 instanceof StringEval) {
            try {
                parentNodePath = ((StringEval) arg2).getStringValue();
            }
            catch (Exception ex) { }
        }
        // a direct child starts with the parent path and has its last "/" right after it
        if (parentNodePath != null && nodePath != null && nodePath.indexOf(parentNodePath) == 0) {
            // A node equal to its parent, both "/a", has its last slash at 0 and not 2, so it is
            // not its own child.
            if (nodePath.lastIndexOf("/") == parentNodePath.length()) {
                return BoolEval.TRUE;
            } else {
                return BoolEval.FALSE;
            }
        } else {
            return BoolEval.FALSE;
        }
    }
}
