package com.ixsatec.platform.ext.form.trigger.context;

import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.formula.FormulaEval;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.formula.eval.ErrorEval;

/**
 * 公式工作簿：在公式引擎（FormulaEval）的工作簿上计算一组公式。
 * 每个名字（字段、变量）是一个变量单元格和同名的工作簿名称，每个公式占一个公式单元格；
 * 工作表名为 "表单tableId#公式名"，供自定义函数找到表单。
 * 非线程安全，由对象池保证同一时刻只在一个线程中使用。
 */
public class FormulaBook extends FormulaEval {

	/**
	 * 编译后的公式
	 */
	public static class Formula {

		private String key;

		private String text;

		private boolean empty = false;

		private String singleName;

		private EvalError parseError;

		public String getText() {
			return text;
		}

		public boolean isEmpty() {
			return empty;
		}

		/**
		 * 语法错误，没有时为 null
		 */
		public EvalError getParseError() {
			return parseError;
		}
	}

	private Set<String> names = new LinkedHashSet<String>();

	private Map<String, Object> values = new HashMap<String, Object>();

	private int formulaCount = 0;

	public FormulaBook(String sheetName) {
		super(null, sheetName);
	}

	/**
	 * 工作表名："tableId#公式名"（去掉工作表名不允许的字符，最长31个字符）
	 */
	public static String sheetName(String tableId, String label) {
		String name = (tableId == null || tableId.trim().length() == 0) ? "0" : tableId.trim();
		if (label != null && label.trim().length() > 0) {
			name = name + "#" + label.trim();
		}
		return safeSheetName(name);
	}

	public boolean hasName(String name) {
		return names.contains(name);
	}

	public Collection<String> getNames() {
		return names;
	}

	/**
	 * 定义一个名字，名字不合法或重复时返回 false
	 */
	public boolean defineName(String name) {
		if (name == null || !isValidName(name) || names.contains(name) || hasVariable(name)) {
			return false;
		}
		for (int i = 0; i < workbook.getNumberOfNames(); i++) {
			if (name.equalsIgnoreCase(workbook.getNameAt(i).getNameName())) {
				return false;
			}
		}
		addVariable(name);
		names.add(name);
		return true;
	}

	public void setValue(String name, Object value) {
		if (!names.contains(name)) {
			return;
		}
		values.put(name, value);
		setVariable(name, value);
	}

	public Object getValue(String name) {
		return values.get(name);
	}

	/**
	 * 编译公式，语法错误记在 Formula.getParseError()
	 */
	public Formula compile(String text) {
		Formula f = new Formula();
		f.text = text;
		String t = normalizeFormula(text);
		if (t == null || t.length() == 0) {
			f.empty = true;
			return f;
		}
		if (names.contains(t)) {
			f.singleName = t;
		}
		f.key = "#" + (formulaCount++);
		addFormula(f.key, t);
		f.parseError = parseErrors.get(f.key);
		return f;
	}

	/**
	 * 去掉公式中的字符串常量
	 */
	public static String stripStrings(String formula) {
		return formula == null ? "" : formula.replaceAll("\"[^\"]*\"", "\"\"");
	}

	/**
	 * 重新计算之前清除缓存的结果
	 */
	public void refresh() {
		clearCache();
	}

	/**
	 * 计算公式；出错时 err[0] 为错误，返回 null。
	 * 结果：Double、String、Boolean 或 null（空白与 MFNULL 的 #N/A）；只引用一个名字的公式返回该名字的原值。
	 */
	public Object evaluate(Formula f, EvalError[] err) {
		err[0] = null;
		if (f == null || f.empty) {
			return null;
		}
		if (f.parseError != null) {
			err[0] = f.parseError;
			return null;
		}
		if (f.singleName != null) {
			return values.get(f.singleName);
		}
		Object val = evaluateFormula(f.key);
		if (val instanceof EvalError) {
			EvalError ee = (EvalError) val;
			if (ee.getException() == null && ErrorEval.getText(ErrorEval.NA.getErrorCode()).equals(ee.getErrorInfo())) {
				return null;
			}
			err[0] = ee;
			return null;
		}
		if (val instanceof Blank) {
			return null;
		}
		return val;
	}

	public static EvalError error(String info, Throwable ex) {
		return new EvalError(null, null, info == null ? "#VALUE!" : info, ex);
	}
}
