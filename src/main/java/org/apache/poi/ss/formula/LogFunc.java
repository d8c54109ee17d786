/*
 * Spreadsheet formula function that returns its first argument unchanged and, as a side effect,
 * writes its second argument to the workspace log when logging is enabled for the form's
 * workspace. The first sheet name holds the form table id and, after any '#', the formula label
 * recorded with the entry. An error value in the second argument is logged as a translated error
 * message, and a blank is logged as an empty string.
 */
package org.apache.poi.ss.formula;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.formula.SyntaxErrorTranslator;
import com.ixsatec.platform.ext.form.trigger.exec.Logger;

import org.apache.poi.ss.formula.eval.BlankEval;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.OperandResolver;
import org.apache.poi.ss.formula.eval.RefEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;

public class LogFunc implements FreeRefFunction {

	@Override
	public ValueEval evaluate(ValueEval[] args, OperationEvaluationContext ec) {
		switch (args.length) {
			case 2:
				String formulaLabel = "";
				String formId = ec.getWorkbook().getSheetName(0);
				
				int index = -1;
				// For 'T100#total' the form id becomes 'T100' and the label 'total'; with no '#'
				// the label stays empty.
				if ((index = formId.indexOf("#")) > 0) {
					formulaLabel = formId.substring(index + 1);
					formId = formId.substring(0, index);
				}
				
				Form form = Form.loadByTableId(formId);
				
				// This check comes before the second argument is resolved, so with logging
				// disabled only the form lookup is done.
				if(!Logger.isEnable(form.getSpaceId())){ 
					return args[0];
				}
				
				// Arg 1
				ValueEval arg1 = args[1];
				if (arg1 instanceof RefEval) {
                    RefEval re = (RefEval) arg1;
                    arg1 = re.getInnerValueEval();
                }
				
				String info = "";
				// An error cell is logged as a fixed message followed by its translated error text
				// instead of aborting the formula.
				if (arg1 instanceof ErrorEval) {
					EvalError ee = new EvalError();
					ee.setErrorInfo(ErrorEval.getText(((ErrorEval) arg1).getErrorCode()));
					info = "计算日志信息时出现错误 错误代码" + SyntaxErrorTranslator.translate(ee);
				} else if (!(arg1 instanceof BlankEval)) {
					info = OperandResolver.coerceValueToString(arg1);
				}
				
				if (Logger.isEnable(form.getSpaceId())) { Logger.log(form.getSpaceId(), form.getLabel(), formulaLabel, info); }
				
				// The first argument is returned as given, without resolving it, so wrapping any
				// expression in this function keeps its value.
				return args[0];
				
			default:
				return ErrorEval.VALUE_INVALID;
		}
	}

}
