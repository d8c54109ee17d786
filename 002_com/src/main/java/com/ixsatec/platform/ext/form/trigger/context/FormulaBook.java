package com.ixsatec.platform.ext.form.trigger.context;

import com.ixsatec.platform.ext.form.formula.CustomFunctions;
import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.formula.NotSupportFunctions;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFEvaluationWorkbook;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.formula.EvaluationSheet;
import org.apache.poi.ss.formula.WorkbookEvaluator;
import org.apache.poi.ss.formula.eval.AreaEval;
import org.apache.poi.ss.formula.eval.BlankEval;
import org.apache.poi.ss.formula.eval.BoolEval;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.NumberEval;
import org.apache.poi.ss.formula.eval.RefEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.util.CellReference;

/**
 * 公式工作簿：用一个 POI 工作簿计算一组公式。
 * 每个名字（字段、变量）对应第一个工作表中的一个单元格和同名的工作簿名称，
 * 每个公式占一个公式单元格；工作表名为 "表单tableId#公式名"，供自定义函数找到表单。
 * 非线程安全，由对象池保证同一时刻只在一个线程中使用。
 */
public class FormulaBook {

	private static final int COLS = 200;

	private static final int FORMULA_ROW = 400;

	private static final Pattern FUNCTION = Pattern.compile("([A-Za-z_][A-Za-z0-9_.]*)\\s*\\(");

	/**
	 * 编译后的公式
	 */
	public static class Formula {

		private String text;

		private boolean empty = false;

		private String singleName;

		private Exception parseError;

		private int row;

		private int col;

		public String getText() {
			return text;
		}

		public boolean isEmpty() {
			return empty;
		}

		public Exception getParseError() {
			return parseError;
		}
	}

	private HSSFWorkbook workbook;

	private HSSFSheet sheet;

	private String sheetName;

	private WorkbookEvaluator evaluator;

	private EvaluationSheet esheet;

	private Map<String, HSSFCell> cells = new LinkedHashMap<String, HSSFCell>();

	private Map<String, Object> values = new HashMap<String, Object>();

	private int inputCount = 0;

	private int formulaCount = 0;

	private boolean dirty = true;

	public FormulaBook(String sheetName) {
		this.sheetName = sheetName;
		workbook = new HSSFWorkbook();
		sheet = workbook.createSheet(sheetName);
		CustomFunctions cf = new CustomFunctions();
		cf.prepareNames(workbook);
		HSSFEvaluationWorkbook ewb = HSSFEvaluationWorkbook.create(workbook);
		evaluator = new WorkbookEvaluator(ewb, null, cf.createUDFFinder());
		esheet = ewb.getSheet(0);
	}

	/**
	 * 工作表名："tableId#公式名"（去掉工作表名不允许的字符，最长31个字符）
	 */
	public static String sheetName(String tableId, String label) {
		String name = (tableId == null || tableId.trim().length() == 0) ? "0" : tableId.trim();
		if (label != null && label.trim().length() > 0) {
			name = name + "#" + label.trim().replaceAll("[\\\\/\\?\\*\\[\\]:']", "");
		}
		if (name.length() > 31) {
			name = name.substring(0, 31);
		}
		return name;
	}

	public String getSheetName() {
		return sheetName;
	}

	public boolean hasName(String name) {
		return cells.containsKey(name);
	}

	public Collection<String> getNames() {
		return cells.keySet();
	}

	/**
	 * 定义一个名字，名字不合法或重复时返回 false
	 */
	public boolean defineName(String name) {
		if (name == null || name.trim().length() == 0 || cells.containsKey(name)) {
			return false;
		}
		int r = inputCount / COLS;
		int c = inputCount % COLS;
		int before = workbook.getNumberOfNames();
		try {
			Name n = workbook.createName();
			n.setNameName(name);
			n.setRefersToFormula("'" + sheetName.replace("'", "''") + "'!$" + CellReference.convertNumToColString(c) + "$" + (r + 1));
		} catch (Exception ex) {
			while (workbook.getNumberOfNames() > before) {
				workbook.removeName(workbook.getNumberOfNames() - 1);
			}
			return false;
		}
		HSSFRow row = sheet.getRow(r);
		if (row == null) {
			row = sheet.createRow(r);
		}
		HSSFCell cell = row.createCell(c);
		cell.setCellType(Cell.CELL_TYPE_BLANK);
		cells.put(name, cell);
		inputCount++;
		return true;
	}

	public void setValue(String name, Object value) {
		HSSFCell cell = cells.get(name);
		if (cell == null) {
			return;
		}
		values.put(name, value);
		if (value == null) {
			cell.setCellType(Cell.CELL_TYPE_BLANK);
		} else if (value instanceof Boolean) {
			cell.setCellValue((Boolean) value);
		} else if (value instanceof Number) {
			cell.setCellValue(((Number) value).doubleValue());
		} else if (value instanceof Date) {
			cell.setCellValue(DateUtil.getExcelDate((Date) value));
		} else {
			String s = value.toString();
			if (s.length() > 32767) {
				s = s.substring(0, 32767);
			}
			cell.setCellValue(s);
		}
		dirty = true;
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
		String t = text == null ? "" : text.trim();
		if (t.startsWith("=")) {
			t = t.substring(1).trim();
		}
		if (t.length() == 0) {
			f.empty = true;
			return f;
		}
		if (cells.containsKey(t)) {
			f.singleName = t;
		}
		Matcher m = FUNCTION.matcher(stripStrings(t));
		while (m.find()) {
			if (NotSupportFunctions.notSupport(m.group(1))) {
				f.parseError = new IllegalArgumentException("不支持函数" + m.group(1));
				return f;
			}
		}
		f.row = FORMULA_ROW + formulaCount / COLS;
		f.col = formulaCount % COLS;
		formulaCount++;
		HSSFRow row = sheet.getRow(f.row);
		if (row == null) {
			row = sheet.createRow(f.row);
		}
		HSSFCell cell = row.createCell(f.col);
		try {
			cell.setCellFormula(t);
		} catch (Exception ex) {
			f.parseError = ex;
		}
		dirty = true;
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
		evaluator.clearAllCachedResultValues();
		dirty = false;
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
			err[0] = error(f.parseError.getMessage(), f.parseError);
			return null;
		}
		if (f.singleName != null) {
			return values.get(f.singleName);
		}
		if (dirty) {
			refresh();
		}
		try {
			ValueEval v = evaluator.evaluate(esheet.getCell(f.row, f.col));
			if (v instanceof ErrorEval) {
				int code = ((ErrorEval) v).getErrorCode();
				if (code == ErrorEval.NA.getErrorCode()) {
					return null;
				}
				err[0] = error(ErrorEval.getText(code), null);
				return null;
			}
			return toJava(v);
		} catch (Exception ex) {
			Throwable t = ex;
			while (t.getCause() != null && t.getCause() != t) {
				t = t.getCause();
			}
			err[0] = error(t.getMessage() == null ? t.toString() : t.getMessage(), ex);
			return null;
		}
	}

	public static EvalError error(String info, Exception ex) {
		EvalError ee = new EvalError();
		ee.setErrorInfo(info == null ? "#VALUE!" : info);
		if (ex != null) {
			ee.setException(ex);
		}
		return ee;
	}

	static Object toJava(ValueEval v) {
		if (v instanceof RefEval) {
			v = ((RefEval) v).getInnerValueEval();
		} else if (v instanceof AreaEval) {
			AreaEval ae = (AreaEval) v;
			v = ae.getRelativeValue(0, 0);
		}
		if (v == null || v instanceof BlankEval) {
			return null;
		}
		if (v instanceof NumberEval) {
			return ((NumberEval) v).getNumberValue();
		}
		if (v instanceof StringEval) {
			return ((StringEval) v).getStringValue();
		}
		if (v instanceof BoolEval) {
			return ((BoolEval) v).getBooleanValue();
		}
		if (v instanceof ErrorEval) {
			return null;
		}
		return v.toString();
	}
}
