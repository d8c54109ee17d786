/*
 * Spreadsheet function that tests whether a TCP connection can be opened to a host, with an
 * optional port that defaults to 7. The host comes from the first argument and the port from the
 * second, each unwrapped from a cell reference, with errors passed back unchanged. The result is a
 * number code rather than a boolean, so formulas can tell a name that does not resolve from a host
 * that refuses or times out.
 */
package org.apache.poi.ss.formula;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.poi.ss.formula.eval.BlankEval;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.NumberEval;
import org.apache.poi.ss.formula.eval.RefEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;

public class PingFunc implements FreeRefFunction {
    public PingFunc() {
    }

    public ValueEval evaluate(ValueEval args[], OperationEvaluationContext ec) {
        switch (args.length) {
        case 1:
            break;
        case 2:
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
        // A blank host is returned as blank without any network access.
        if (arg instanceof BlankEval) {
            return arg;
        }
        String host = ((StringEval) arg).getStringValue();
        int port = 7;
        if (args.length > 1) {
            ValueEval arg1 = args[1];
            if (arg1 instanceof RefEval) {
                RefEval re = (RefEval) arg1;
                arg1 = re.getInnerValueEval();
            }
            if (arg1 instanceof ErrorEval) {
                return arg1;
            }
            // A blank port or blank text both become port 0; other text must parse as a whole
            // integer, so "80" gives 80.
            if (arg1 instanceof BlankEval) {
                arg1 = new NumberEval(0.0D);
            }
            if (arg1 instanceof StringEval) {
                String val = ((StringEval) arg1).getStringValue();
                if (val == null || val.trim().length() == 0) {
                    val = "0";
                }
                arg1 = new NumberEval(Integer.parseInt(val));
            }
            port = (new Double(((NumberEval) arg1).getNumberValue())).intValue();
        }
        // 0 = reachable, 1 = unknown host, 2 = connection failed
        try {
            InetAddress addr = InetAddress.getByName(host);
            InetSocketAddress iaddr = new InetSocketAddress(addr, port);
            // The connection is attempted three times with a 3000 ms timeout each, and every
            // socket is closed in finally; the code is 0 only if all three attempts connect.
            for (int i = 0; i < 3; i++) {
                Socket socket = new Socket();
                try {
                    socket.connect(iaddr, 3000);
                }
                finally {
                    socket.close();
                }
            }

            return new NumberEval(0.0D);
        }
        catch (UnknownHostException uhe) {
            return new NumberEval(1.0D);
        }
        catch (IOException ioe) {
            return new NumberEval(2.0D);
        }
    }
}
