/*
 * Spreadsheet function that asks a local HTTP service to generate a QR code for some text and
 * returns the path under which the code can be fetched. The arguments are the text, an optional
 * width and an optional error-correction level, each unwrapped from a cell reference, with errors
 * passed back unchanged. The request is a form POST to the port held in the system configuration's
 * localPort property, and any failure of that call is reported as #VALUE!.
 */
package org.apache.poi.ss.formula;

import com.ixsatec.platform.runtime.conf.SystemConfig;

import org.apache.poi.ss.formula.eval.BlankEval;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.NumberEval;
import org.apache.poi.ss.formula.eval.RefEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;
import org.restlet.Client;
import org.restlet.data.Form;
import org.restlet.data.Protocol;
import org.restlet.data.Response;
import org.restlet.data.Status;

public class QRCodeFunc implements FreeRefFunction {
    public QRCodeFunc() {
    }

    public ValueEval evaluate(ValueEval args[], OperationEvaluationContext ec) {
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
        if (arg instanceof BlankEval) {
            return arg;
        }
        String text = null;
        // Numbers are sent as their text form; a blank first argument was already returned as
        // blank.
        if (arg instanceof NumberEval) {
            NumberEval ne = (NumberEval) arg;
            text = ne.getStringValue();
        } else {
            text = ((StringEval) arg).getStringValue();
        }
        // These defaults give a 130 by 130 image at level "L" when only the text is given.
        double width = 130D;
        double height = 130D;
        String ecl = "L";
        if (args.length == 2) {
            ValueEval arg1 = args[1];
            if (arg1 instanceof RefEval) {
                RefEval re = (RefEval) arg1;
                arg1 = re.getInnerValueEval();
            }
            if (arg1 instanceof ErrorEval) {
                return arg1;
            }
            width = ((NumberEval) arg1).getNumberValue();
        } else
        if (args.length == 3) {
            ValueEval arg1 = args[1];
            if (arg1 instanceof RefEval) {
                RefEval re = (RefEval) arg1;
                arg1 = re.getInnerValueEval();
            }
            if (arg1 instanceof ErrorEval) {
                return arg1;
            }
            width = ((NumberEval) arg1).getNumberValue();
            ValueEval arg2 = args[2];
            if (arg2 instanceof RefEval) {
                RefEval re = (RefEval) arg2;
                arg2 = re.getInnerValueEval();
            }
            if (arg2 instanceof ErrorEval) {
                return arg2;
            }
            ecl = ((StringEval) arg2).getStringValue();
        }
        try {
            // Height always follows width, so the image is square whatever the argument count.
            height = width;
            Client c = new Client(Protocol.HTTP);
            Form entity = new Form();
            entity.add("str", text);
            // The size is truncated to an int before sending, so a width of 130.7 is sent as
            // "130".
            entity.add("w", String.valueOf((int)width));
            entity.add("h", String.valueOf((int)height));
            entity.add("ecl", ecl);
            Response res = c.post("http://localhost:" + SystemConfig.getInstance().getProperty("localPort") + "/mfplugins/api/qrcode", entity.getWebRepresentation());
            // Only a 201 Created status counts; the response body is appended to the returned
            // path, and any other status or an exception falls through to #VALUE!.
            if (res.getStatus().equals(Status.SUCCESS_CREATED)) {
                String data = res.getEntity().getText();
                return new StringEval("/mfplugins/api/codes/" + data);
            }
        }
        catch (Exception ex) { }
        return ErrorEval.VALUE_INVALID;
    }
}
