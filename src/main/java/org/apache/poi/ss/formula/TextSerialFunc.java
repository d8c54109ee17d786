/*
 * Spreadsheet function that returns a text serial number for a key, for the form named by the
 * workbook's first sheet. A value already recorded for the key in the current transaction wins.
 * Otherwise the transaction's flag decides whether the form's serial is only read or advanced.
 */
package org.apache.poi.ss.formula;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.serial.SerialNo;
import com.ixsatec.platform.ext.form.serial.SerialNoFactory;
import com.ixsatec.platform.runtime.TransactionContext;

import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.NumberEval;
import org.apache.poi.ss.formula.eval.RefEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;

public class TextSerialFunc implements FreeRefFunction {
    public TextSerialFunc() {
    }

    public ValueEval evaluate(ValueEval args[], OperationEvaluationContext ec) {
        if (args.length == 0) {
            return ErrorEval.VALUE_INVALID;
        }
        ValueEval arg = args[0];
        if (arg instanceof RefEval) {
            RefEval re = (RefEval) arg;
            arg = re.getInnerValueEval();
        }
        // Unlike the other checks here, an error argument is not passed on but replaced by
        // #VALUE!; a blank or other type keeps the empty key.
        if (arg instanceof ErrorEval) {
            return ErrorEval.VALUE_INVALID;
        }
        String textKey = "";
        if (arg instanceof StringEval) {
            textKey = ((StringEval) arg).getStringValue();
        } else
        if (arg instanceof NumberEval) {
            NumberEval ne = (NumberEval) arg;
            textKey = ne.getStringValue();
        }
        // the first sheet name carries the form's table id, optionally followed by "#..."
        String formId = ec.getWorkbook().getSheetName(0);
        if ("0".equals(formId)) {
            return new StringEval("0");
        }
        int index = -1;
        // The cut happens only when '#' is past the first character, so "T1#a" becomes "T1" while
        // "#a" is looked up as is.
        if ((index = formId.indexOf("#")) > 0) {
            formId = formId.substring(0, index);
        }
        Form form = Form.loadByTableId(formId);
        SerialNo so = SerialNoFactory.getSerial(form.getId());
        // A form without a serial configuration yields "0", the same text as the case where the
        // sheet name is "0".
        if (so == null) {
            return new StringEval("0");
        }
        String currentVal = (String) TransactionContext.getCurrentTextSerialValues().get(textKey);
        if (currentVal != null) {
            return new StringEval(currentVal);
        }
        if (!TransactionContext.isIncreaseTextSerial()) {
            return new StringEval(so.currentText(textKey));
        } else {
            return new StringEval(so.increaseText(textKey));
        }
    }
}
