/*
 * Spreadsheet function that keeps only the last slash-separated segment of a text path, so "a/b/c"
 * gives "c". A value wrapped as $V(...)$ is treated as a comma-separated list: each entry is
 * reduced the same way and the result is wrapped again, so "$V(a/b,c/d)$" gives "$V(b,d)$". Any
 * argument other than text gives #VALUE!.
 */
package org.apache.poi.ss.formula;

import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.RefEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;

public class TreeLeafNodeFunc implements FreeRefFunction {
    public TreeLeafNodeFunc() {
    }

    public ValueEval evaluate(ValueEval args[], OperationEvaluationContext ec) {
        switch (args.length) {
        case 1:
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
        String nodePath = null;
        if (arg instanceof StringEval) {
            try {
                nodePath = ((StringEval) arg).getStringValue();
            }
            catch (Exception ex) { }
        }
        if (nodePath == null) {
            return ErrorEval.VALUE_INVALID;
        }
        // "$V(path1,path2,...)$" holds several paths; keep the last segment of each
        if (nodePath.startsWith("$V(") && nodePath.endsWith(")$")) {
            nodePath = nodePath.substring(3, nodePath.length() - 2);
            String parts[] = nodePath.split(",");
            StringBuffer sb = new StringBuffer();
            sb.append("$V(");
            for (String part : parts) {
                String sparts[] = part.split("/");
                sb.append(sparts[sparts.length - 1] + ",");
            }

            // Each entry adds a trailing comma, so the final one is dropped here; for "$V()$" the
            // single empty entry still leaves "$V()$".
            if (sb.lastIndexOf(",") == sb.length() - 1) {
                sb.deleteCharAt(sb.lastIndexOf(","));
            }
            sb.append(")$");
            return new StringEval(sb.toString());
        } else {
            // String.split drops trailing empty strings, so "a/b/" gives "b" rather than an empty
            // segment.
            String parts[] = nodePath.split("/");
            return new StringEval(parts[parts.length - 1]);
        }
    }
}
