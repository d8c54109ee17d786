package com.ixsatec.platform.ext.form.trigger.exec;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.formula.SyntaxErrorTranslator;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.ext.form.trigger.context.ExecutionContext;
import com.ixsatec.platform.ext.form.trigger.context.ExecutionFormulaEval;
import com.ixsatec.platform.ext.form.trigger.context.ValueConverter;
import com.ixsatec.platform.model.exception.PersistenceException;

import java.util.Map;

/**
 * 目标记录赋值：计算赋值公式并写入目标记录（系统字段也可赋值）
 */
public class ValueAssignment {

	private String targetFormId;

	public ValueAssignment(Form targetForm) {
		this.targetFormId = targetForm.getId();
	}

	/**
	 * 新建目标记录
	 */
	public Record getTargetRecord(ExecutionContext ec) {
		Record r = new Record(Form.load(targetFormId));
		ec.getEval().setTargetRecord(r);
		return assign(r, ec);
	}

	/**
	 * 修改已有的目标记录
	 */
	public Record getTargetRecord(Record existing, ExecutionContext ec) {
		return assign(existing, ec);
	}

	private Record assign(Record r, ExecutionContext ec) {
		ExecutionFormulaEval eval = ec.getEval();
		Map<String, Object> data = eval.getAssignmentData();
		Form form = Form.load(targetFormId);
		if (!eval.getTargetEvalErrors().isEmpty()) {
			Map.Entry<String, EvalError> e = eval.getTargetEvalErrors().entrySet().iterator().next();
			throw new PersistenceException("字段“" + ValueConverter.label(form, e.getKey()) + "”的赋值公式计算出错“" + SyntaxErrorTranslator.translate(e.getValue()) + "”");
		}
		RecordValidator rv = new RecordValidator(form);
		for (Map.Entry<String, Object> e : data.entrySet()) {
			String fieldName = e.getKey();
			Object val = e.getValue();
			if (TableConstants.isSystemField(fieldName)) {
				if (!"id".equalsIgnoreCase(fieldName)) {
					ValueConverter.set(r, fieldName.toUpperCase(), val);
				}
				continue;
			}
			if (!form.getFieldNames().contains(fieldName)) {
				continue;
			}
			if (!rv.validate(fieldName, val)) {
				throw new PersistenceException("字段“" + form.fieldLabel(fieldName) + "”的值“" + val + "”无效");
			}
			ValueConverter.set(r, form.tableFieldName(fieldName), val);
		}
		return r;
	}
}
