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

/**
 * 生成条形码（EAN-13）：MFBARCODE(编码[, 高度])，返回条形码图片的地址
 */
public class BarCodeFunc implements FreeRefFunction {
    public BarCodeFunc() {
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
        if (arg instanceof BlankEval) {
            return arg;
        }
        String text = null;
        if (arg instanceof NumberEval) {
            NumberEval ne = (NumberEval) arg;
            text = String.valueOf((long) ne.getNumberValue());
        } else if (arg instanceof StringEval) {
            text = ((StringEval) arg).getStringValue();
        } else {
            return ErrorEval.VALUE_INVALID;
        }
        double height = 50D;
        if (args.length == 2) {
            ValueEval arg1 = args[1];
            if (arg1 instanceof RefEval) {
                RefEval re = (RefEval) arg1;
                arg1 = re.getInnerValueEval();
            }
            if (arg1 instanceof ErrorEval) {
                return arg1;
            }
            if (arg1 instanceof NumberEval) {
                height = ((NumberEval) arg1).getNumberValue();
            }
        }
        try {
            Client c = new Client(Protocol.HTTP);
            Form entity = new Form();
            entity.add("str", text);
            entity.add("h", String.valueOf((int) height));
            Response res = c.post("http://localhost:" + SystemConfig.getInstance().getProperty("localPort") + "/mfplugins/mvc/ean13code", entity.getWebRepresentation());
            if (res.getStatus().equals(Status.SUCCESS_CREATED)) {
                String data = res.getEntity().getText();
                return new StringEval("/mfplugins/mvc/codes/" + data);
            }
        }
        catch (Exception ex) { }
        return ErrorEval.VALUE_INVALID;
    }
}
