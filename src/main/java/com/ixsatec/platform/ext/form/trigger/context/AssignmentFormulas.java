package com.ixsatec.platform.ext.form.trigger.context;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.trigger.context.FormulaBook.Formula;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * 赋值公式：&lt;assignment fieldName="字段名"&gt;公式&lt;/assignment&gt;，结果按目标字段的类型转换
 */
public class AssignmentFormulas {

	private FormulaBook book;

	private FormRef formRef;

	private Map<String, Formula> formulas = new LinkedHashMap<String, Formula>();

	private Map<String, EvalError> parseErrors = new LinkedHashMap<String, EvalError>();

	public AssignmentFormulas(FormulaBook book, Form form, List<Node> assignmentNodes) {
		this.book = book;
		this.formRef = new FormRef(form);
		for (Node n : assignmentNodes) {
			String fieldName = XmlNodes.attr(n, "fieldName").trim();
			if (fieldName.length() == 0) {
				continue;
			}
			Formula f = book.compile(XmlNodes.text(n));
			formulas.put(fieldName, f);
			if (f.getParseError() != null) {
				parseErrors.put(fieldName, f.getParseError());
			}
		}
	}

	public boolean contains(String fieldName) {
		for (String fn : formulas.keySet()) {
			if (fn.equalsIgnoreCase(fieldName)) {
				return true;
			}
		}
		return false;
	}

	public boolean isEmpty() {
		return formulas.isEmpty();
	}

	public Map<String, EvalError> getParseErrors() {
		return parseErrors;
	}

	/**
	 * 计算全部赋值：字段名 → 值，错误按字段名放入 errors
	 */
	public Map<String, Object> evaluate(Map<String, EvalError> errors) {
		errors.clear();
		errors.putAll(parseErrors);
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		Form form = formRef.get();
		EvalError[] err = new EvalError[1];
		for (Map.Entry<String, Formula> e : formulas.entrySet()) {
			Object val = book.evaluate(e.getValue(), err);
			if (err[0] != null) {
				if (!errors.containsKey(e.getKey())) {
					errors.put(e.getKey(), err[0]);
				}
				continue;
			}
			try {
				data.put(e.getKey(), form == null ? val : ValueConverter.toField(form, e.getKey(), val));
			} catch (Exception ex) {
				errors.put(e.getKey(), FormulaBook.error(ex.getMessage(), null));
			}
		}
		return data;
	}
}
