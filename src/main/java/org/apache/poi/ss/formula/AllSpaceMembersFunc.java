package org.apache.poi.ss.formula;

import com.ixsatec.platform.ext.form.Form;

import java.util.List;

import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.RefEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;

/**
 * 根据群组名获取群组的所有成员，包括间接成员，去重之后返回
 */
public class AllSpaceMembersFunc implements FreeRefFunction {

	@Override
	public ValueEval evaluate(ValueEval[] args, OperationEvaluationContext ec) {
		switch (args.length) {
			case 1:
				ValueEval arg = args[0];
				if (arg instanceof RefEval) {
					RefEval re = (RefEval) arg;
					arg = re.getInnerValueEval();
				}
				if (arg instanceof ErrorEval) { return arg; }
				if (!(arg instanceof StringEval)) { return ErrorEval.VALUE_INVALID; }

				String formId = ec.getWorkbook().getSheetName(0);
				int index = -1;
				if ((index = formId.indexOf("#")) > 0) {
					formId = formId.substring(0, index);
				}
				Form form = Form.loadByTableId(formId);

				List<String> list = AllMembersFunc.members(((StringEval) arg).getStringValue(), form.getSpaceId(), true);
				if (list == null || list.size() == 0) { return ErrorEval.VALUE_INVALID; }

				StringBuffer value = new StringBuffer();
				for (String did : list) {
					value.append(did + ",");
				}
				String val = value.substring(0, value.length() - 1);
				return new StringEval("$V(" + val + ")$");
			default:
				return ErrorEval.VALUE_INVALID;
		}
	}
}
