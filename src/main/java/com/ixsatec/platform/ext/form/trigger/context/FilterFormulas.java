package com.ixsatec.platform.ext.form.trigger.context;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.trigger.context.FormulaBook.Formula;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 过滤条件的取值公式，按 Filter 的取值顺序计算出查询参数
 */
public class FilterFormulas {

	private FormulaBook book;

	private Filter filter;

	private FormRef formRef;

	private List<FilterItem> items = new ArrayList<FilterItem>();

	private List<Formula> formulas = new ArrayList<Formula>();

	private Map<String, EvalError> parseErrors = new LinkedHashMap<String, EvalError>();

	public FilterFormulas(FormulaBook book, Filter filter, Form form) {
		this.book = book;
		this.filter = filter == null ? new Filter() : filter;
		this.formRef = new FormRef(form);
		for (FilterItem fi : this.filter.getFilterItems()) {
			int count = fi.getValueCount();
			for (int i = 0; i < count; i++) {
				String text = i < fi.getValueList().size() ? fi.getValueList().get(i) : "";
				Formula f = book.compile(text);
				items.add(fi);
				formulas.add(f);
				if (f.getParseError() != null && !parseErrors.containsKey(fi.getLabel())) {
					parseErrors.put(fi.getLabel(), f.getParseError());
				}
			}
		}
	}

	public Filter getFilter() {
		return filter;
	}

	public Map<String, EvalError> getParseErrors() {
		return parseErrors;
	}

	/**
	 * 计算全部取值，错误按过滤项标题放入 errors
	 */
	public List<Object> evaluate(Map<String, EvalError> errors) {
		errors.clear();
		errors.putAll(parseErrors);
		List<Object> values = new ArrayList<Object>();
		Form form = formRef.get();
		EvalError[] err = new EvalError[1];
		for (int i = 0; i < formulas.size(); i++) {
			FilterItem fi = items.get(i);
			Object val = book.evaluate(formulas.get(i), err);
			if (err[0] != null) {
				if (!errors.containsKey(fi.getLabel())) {
					errors.put(fi.getLabel(), err[0]);
				}
				values.add(null);
				continue;
			}
			if (("IN".equals(fi.getFilterType()) || "NOTIN".equals(fi.getFilterType())) && val instanceof String) {
				String sval = ((String) val).trim();
				if (sval.indexOf(',') >= 0 && !sval.startsWith("$V(") && !sval.startsWith("$Q(")) {
					val = "$V(" + sval + ")$";
				}
			}
			if ("BOOL".equals(fi.getFilterType())) {
				values.add(Boolean.valueOf(Filter.truth(val)));
				continue;
			}
			try {
				values.add(ValueConverter.toParameter(form, fi, val));
			} catch (Exception ex) {
				errors.put(fi.getLabel(), FormulaBook.error(ex.getMessage(), null));
				values.add(null);
			}
		}
		return values;
	}
}
