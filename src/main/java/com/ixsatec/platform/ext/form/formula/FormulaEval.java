package com.ixsatec.platform.ext.form.formula;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.relation.record.QueryResultRow;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecordBuilder;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.poi.hssf.model.HSSFFormulaParser;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.formula.FormulaType;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.ptg.NamePtg;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Name;
import org.w3c.dom.Node;

/**
 * 公式计算引擎（基于 POI 的公式计算器）
 * 
 * 每个表单一个工作簿：第一个工作表以表单的 tableId 命名（自定义函数据此找到表单），
 * 每个字段占一个单元格，并以字段标签定义一个名称，公式中直接用字段标签引用字段；
 * 启用公式的字段，其单元格即为公式单元格。系统宏（流水号）也各占一个单元格。
 * 
 * 子类（触发器、报表、汇总、筛选等）用受保护的构造函数建立自己的工作簿，
 * 再用 addVariable / setVariable / addFormula / evaluateFormula 计算自己的公式。
 */
public class FormulaEval {

	/**
	 * 计算结果为空
	 */
	public static class Blank {
		public static final Blank INSTANCE = new Blank();

		@Override
		public String toString() {
			return "";
		}
	}

	private static final Pattern CELL_REF = Pattern.compile("^\\$?[A-Za-z]{1,3}\\$?[0-9]+$");

	private static final Pattern R1C1_REF = Pattern.compile("^[Rr][0-9]*[Cc][0-9]*$");

	protected Form form;

	protected String sheetName;

	protected HSSFWorkbook workbook;

	protected HSSFSheet sheet;

	private HSSFFormulaEvaluator evaluator;

	private int rowCounter = 0;

	// 变量名（字段标签、系统宏、其他变量） → 单元格
	protected Map<String, HSSFCell> variables = new LinkedHashMap<String, HSSFCell>();

	// 字段名 → 单元格
	protected Map<String, HSSFCell> fieldCells = new LinkedHashMap<String, HSSFCell>();

	// 变量名 → 字段名
	protected Map<String, String> variableFields = new HashMap<String, String>();

	// 字段名 → 表字段名
	protected Map<String, String> fieldColumns = new LinkedHashMap<String, String>();

	// 字段名 → 字段类型
	protected Map<String, String> fieldTypes = new HashMap<String, String>();

	// 启用公式的字段：表字段名 → 字段名
	protected Map<String, String> formulaFields = new LinkedHashMap<String, String>();

	// 公式键 → 公式单元格
	protected Map<String, HSSFCell> formulaCells = new LinkedHashMap<String, HSSFCell>();

	// 公式键 → 公式文本
	protected Map<String, String> formulaTexts = new HashMap<String, String>();

	// 解析公式时的错误，键为公式键
	protected HashMap<String, EvalError> parseErrors = new HashMap<String, EvalError>();

	// 最近一次计算的错误（包括解析错误）
	protected HashMap<String, EvalError> evalErrors = new HashMap<String, EvalError>();

	/**
	 * 表单字段公式的计算对象
	 */
	public FormulaEval(Form form) {
		this(form, form.getTableId());
		prepareFieldFormulas();
	}

	/**
	 * 供子类使用：建立以 sheetName 命名的工作簿，form 不为空时放入该表单的所有字段变量
	 */
	protected FormulaEval(Form form, String sheetName) {
		this.form = form;
		this.sheetName = safeSheetName(sheetName);
		this.workbook = new HSSFWorkbook();
		this.sheet = workbook.createSheet(this.sheetName);
		new CustomFunctions().prepareNames(workbook);
		prepareMacros();
		if (form != null) {
			prepareFields();
		}
	}

	public Form getForm() {
		return form;
	}

	public String getSheetName() {
		return sheetName;
	}

	public HSSFWorkbook getWorkbook() {
		return workbook;
	}

	/**
	 * 计算所有公式字段，结果（已转换为字段的存储类型）写回 data
	 */
	public void evaluate(Map<String, Object> data) {
		evaluate(data, null);
	}

	/**
	 * 计算指定的公式字段（tableFieldName 为空时计算全部）；data 为空时只做语法检查
	 */
	public void evaluate(Map<String, Object> data, String tableFieldName) {
		resetErrors();
		fillFields(data);
		for (Map.Entry<String, String> entry : formulaFields.entrySet()) {
			String column = entry.getKey();
			if (tableFieldName != null && !tableFieldName.equalsIgnoreCase(column)) {
				continue;
			}
			if (parseErrors.containsKey(column)) {
				if (data != null) {
					data.put(column, null);
				}
				continue;
			}
			Object val = evaluateFormula(column);
			if (data != null) {
				if (val instanceof EvalError) {
					data.put(column, null);
				} else {
					data.put(column, toFieldValue(form, entry.getValue(), val));
				}
			}
		}
	}

	/**
	 * 计算错误，键为表字段名（子类为各自的公式键）
	 */
	public HashMap<String, EvalError> getEvalErrors() {
		return evalErrors;
	}

	/**
	 * 重置：清除计算错误和缓存的计算结果
	 */
	public void reset() {
		resetErrors();
		clearCache();
	}

	// ------------------------------------------------------------------
	// 可复用的核心
	// ------------------------------------------------------------------

	/**
	 * 公式计算器（工作簿结构变化后重新建立）
	 */
	protected HSSFFormulaEvaluator getEvaluator() {
		if (evaluator == null) {
			evaluator = HSSFFormulaEvaluator.create(workbook, null, new CustomFunctions().createUDFFinder());
		}
		return evaluator;
	}

	/**
	 * 清除缓存的计算结果，输入单元格改变后调用
	 */
	public void clearCache() {
		if (evaluator != null) {
			evaluator.clearAllCachedResultValues();
		}
	}

	/**
	 * 清除计算错误，只保留解析错误
	 */
	protected void resetErrors() {
		evalErrors.clear();
		evalErrors.putAll(parseErrors);
	}

	/**
	 * 增加一个变量：一个单元格，名称合法时定义同名名称
	 */
	public HSSFCell addVariable(String name) {
		HSSFCell cell = variables.get(name);
		if (cell != null) {
			return cell;
		}
		cell = newCell();
		defineName(name, cell);
		variables.put(name, cell);
		return cell;
	}

	public boolean hasVariable(String name) {
		return variables.containsKey(name);
	}

	/**
	 * 设置变量的值（Java 值：Number、String、Boolean、Date、EvalError、null）
	 */
	public void setVariable(String name, Object value) {
		HSSFCell cell = variables.get(name);
		if (cell == null) {
			cell = addVariable(name);
		}
		setCellValue(cell, value);
		clearCache();
	}

	/**
	 * 增加一个公式（键相同则替换），解析错误记录在 parseErrors 和 evalErrors 中
	 */
	public HSSFCell addFormula(String key, String formula) {
		HSSFCell cell = formulaCells.get(key);
		if (cell == null) {
			cell = newCell();
		}
		setFormula(key, cell, formula);
		return cell;
	}

	public boolean hasFormula(String key) {
		return formulaCells.containsKey(key);
	}

	public String getFormula(String key) {
		return formulaTexts.get(key);
	}

	/**
	 * 计算一个公式：返回 Double、String、Boolean、Blank，出错时返回 EvalError（同时记入 evalErrors）
	 */
	public Object evaluateFormula(String key) {
		EvalError pe = parseErrors.get(key);
		if (pe != null) {
			evalErrors.put(key, pe);
			return pe;
		}
		HSSFCell cell = formulaCells.get(key);
		if (cell == null) {
			return Blank.INSTANCE;
		}
		try {
			CellValue cv = getEvaluator().evaluate(cell);
			Object val = toJavaValue(cv);
			if (val instanceof EvalError) {
				EvalError ee = (EvalError) val;
				ee.setFieldName(key);
				ee.setFormula(formulaTexts.get(key));
				evalErrors.put(key, ee);
			} else {
				evalErrors.remove(key);
			}
			return val;
		} catch (Throwable ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
			EvalError ee = new EvalError(key, formulaTexts.get(key), rootMessage(ex), ex);
			evalErrors.put(key, ee);
			return ee;
		}
	}

	/**
	 * 计算一段公式文本（临时公式），返回值同 evaluateFormula
	 */
	public Object evaluateText(String key, String formula) {
		addFormula(key, formula);
		clearCache();
		return evaluateFormula(key);
	}

	/**
	 * 把一行记录数据（键为表字段名，QueryResultRow.getData()）放入字段单元格，
	 * 同时放入系统宏；data 为空时全部置空
	 */
	public void fillFields(Map<String, Object> data) {
		for (Map.Entry<String, HSSFCell> entry : fieldCells.entrySet()) {
			HSSFCell cell = entry.getValue();
			if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
				continue;
			}
			String fieldName = entry.getKey();
			Object value = data == null ? null : data.get(fieldColumns.get(fieldName));
			setCellValue(cell, toFormulaValue(form, fieldName, fieldTypes.get(fieldName), value));
		}
		fillMacros(data);
		clearCache();
	}

	/**
	 * 把一条记录放入字段单元格（引用字段取被引用记录的值）
	 */
	public void fillRecord(Record r) {
		fillFields(recordData(r));
	}

	/**
	 * 记录的计算数据：键为表字段名
	 */
	public static Map<String, Object> recordData(Record r) {
		return new QueryResultRow(VirtualRecordBuilder.build(r)).getData();
	}

	/**
	 * 设置系统宏的值，data 中没有时为 #VALUE!
	 */
	protected void fillMacros(Map<String, Object> data) {
		for (String macro : SystemMacros.SYS_MACROS) {
			fillMacro(macro, data);
		}
		for (String macro : SystemMacros.SYS_ENG_MACROS) {
			fillMacro(macro, data);
		}
	}

	private void fillMacro(String macro, Map<String, Object> data) {
		HSSFCell cell = variables.get(macro);
		if (cell == null) {
			return;
		}
		Object value = data == null ? null : data.get(macro);
		if (value == null) {
			cell.setCellErrorValue(FormulaError.VALUE.getCode());
		} else {
			setCellValue(cell, value);
		}
	}

	/**
	 * 第一列中的一个新单元格
	 */
	protected HSSFCell newCell() {
		HSSFRow row = sheet.getRow(rowCounter);
		if (row == null) {
			row = sheet.createRow(rowCounter);
		}
		rowCounter++;
		evaluator = null;
		HSSFCell cell = row.getCell(0);
		if (cell == null) {
			cell = row.createCell(0);
		}
		return cell;
	}

	/**
	 * 指定行列的单元格，不存在时建立
	 */
	protected HSSFCell cellAt(int rowIndex, int colIndex) {
		HSSFRow row = sheet.getRow(rowIndex);
		if (row == null) {
			row = sheet.createRow(rowIndex);
		}
		HSSFCell cell = row.getCell(colIndex);
		if (cell == null) {
			cell = row.createCell(colIndex);
		}
		return cell;
	}

	/**
	 * 结构改变（名称、公式）后重新建立计算器
	 */
	protected void structureChanged() {
		evaluator = null;
	}

	protected String cellRef(HSSFCell cell) {
		return "'" + sheetName + "'!$A$" + (cell.getRowIndex() + 1);
	}

	/**
	 * 定义名称，名称不合法或已存在时不定义（该变量不能在公式中引用）
	 */
	protected boolean defineName(String name, HSSFCell cell) {
		if (!isValidName(name)) {
			return false;
		}
		for (int i = 0; i < workbook.getNumberOfNames(); i++) {
			if (name.equalsIgnoreCase(workbook.getNameAt(i).getNameName())) {
				return false;
			}
		}
		int index = workbook.getNumberOfNames();
		try {
			Name n = workbook.createName();
			n.setNameName(name);
			n.setSheetIndex(0);
			n.setRefersToFormula(cellRef(cell));
			evaluator = null;
			return true;
		} catch (Exception ex) {
			try {
				if (workbook.getNumberOfNames() > index) {
					workbook.removeName(index);
				}
			} catch (Exception ex1) {
			}
			return false;
		}
	}

	/**
	 * 是否可作为公式中的名称
	 */
	public static boolean isValidName(String name) {
		if (name == null || name.length() == 0 || name.length() > 255) {
			return false;
		}
		char c = name.charAt(0);
		if (!(c == '_' || Character.isLetter(c))) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			if (!(Character.isLetterOrDigit(ch) || ch == '_' || ch == '.')) {
				return false;
			}
		}
		if ("TRUE".equalsIgnoreCase(name) || "FALSE".equalsIgnoreCase(name)) {
			return false;
		}
		if (CELL_REF.matcher(name).matches() || R1C1_REF.matcher(name).matches()) {
			return false;
		}
		return true;
	}

	/**
	 * 工作表名：不能含 []:*?/\' 且不超过 31 个字符
	 */
	public static String safeSheetName(String name) {
		if (name == null || name.trim().length() == 0) {
			name = "0";
		}
		StringBuffer sb = new StringBuffer();
		for (char c : name.toCharArray()) {
			if ("[]:*?/\\'".indexOf(c) > -1) {
				sb.append('_');
			} else {
				sb.append(c);
			}
		}
		String result = sb.toString();
		if (result.length() > 31) {
			result = result.substring(0, 31);
		}
		return result;
	}

	/**
	 * 规范公式文本：去掉开头的等号，换行当作空格
	 */
	public static String normalizeFormula(String formula) {
		if (formula == null) {
			return null;
		}
		String f = formula.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').trim();
		while (f.startsWith("=")) {
			f = f.substring(1).trim();
		}
		return f;
	}

	protected void setFormula(String key, HSSFCell cell, String formula) {
		String f = normalizeFormula(formula);
		formulaTexts.put(key, f);
		formulaCells.put(key, cell);
		parseErrors.remove(key);
		evalErrors.remove(key);
		evaluator = null;
		if (f == null || f.length() == 0) {
			cell.setCellType(Cell.CELL_TYPE_BLANK);
			return;
		}
		try {
			String notSupport = notSupportFunction(f);
			if (notSupport != null) {
				throw new IllegalArgumentException("不支持函数“" + notSupport + "”");
			}
			cell.setCellFormula(f);
		} catch (Exception ex) {
			cell.setCellType(Cell.CELL_TYPE_BLANK);
			EvalError ee = new EvalError(key, f, ex.getMessage(), ex);
			parseErrors.put(key, ee);
			evalErrors.put(key, ee);
		}
	}

	/**
	 * 公式中引用的名称（字段标签、系统宏、变量），公式有语法错误时抛出异常
	 */
	public List<String> referencedNames(String formula) {
		List<String> names = new ArrayList<String>();
		String f = normalizeFormula(formula);
		if (f == null || f.length() == 0) {
			return names;
		}
		Ptg[] ptgs = HSSFFormulaParser.parse(f, workbook, FormulaType.CELL, 0);
		for (Ptg ptg : ptgs) {
			if (ptg instanceof NamePtg) {
				String name = workbook.getNameAt(((NamePtg) ptg).getIndex()).getNameName();
				if (!names.contains(name)) {
					names.add(name);
				}
			}
		}
		return names;
	}

	/**
	 * 公式中引用的字段名（只含本表单的字段）
	 */
	public List<String> referencedFields(String formula) {
		List<String> fields = new ArrayList<String>();
		for (String name : referencedNames(formula)) {
			String fieldName = variableFields.get(name);
			if (fieldName != null && !fields.contains(fieldName)) {
				fields.add(fieldName);
			}
		}
		return fields;
	}

	/**
	 * 名称对应的字段名，不是字段时为 null
	 */
	public String fieldNameOf(String name) {
		return variableFields.get(name);
	}

	/**
	 * 找出公式中使用的不支持的函数，没有时返回 null
	 */
	public static String notSupportFunction(String formula) {
		StringBuffer token = new StringBuffer();
		boolean inString = false;
		for (int i = 0; i < formula.length(); i++) {
			char c = formula.charAt(i);
			if (c == '"') {
				inString = !inString;
				token.setLength(0);
				continue;
			}
			if (inString) {
				continue;
			}
			if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
				token.append(c);
			} else {
				if (c == '(' && token.length() > 0 && NotSupportFunctions.notSupport(token.toString())) {
					return token.toString().toUpperCase();
				}
				if (c != ' ') {
					token.setLength(0);
				}
			}
		}
		return null;
	}

	private void prepareMacros() {
		for (String macro : SystemMacros.SYS_MACROS) {
			prepareMacro(macro);
		}
		for (String macro : SystemMacros.SYS_ENG_MACROS) {
			prepareMacro(macro);
		}
	}

	// 系统宏的名称由 CustomFunctions.prepareNames 定义为 #VALUE!，这里让它指向一个单元格
	private void prepareMacro(String macro) {
		HSSFCell cell = newCell();
		cell.setCellErrorValue(FormulaError.VALUE.getCode());
		for (int i = 0; i < workbook.getNumberOfNames(); i++) {
			Name n = workbook.getNameAt(i);
			if (macro.equals(n.getNameName())) {
				n.setRefersToFormula(cellRef(cell));
				variables.put(macro, cell);
				return;
			}
		}
		if (defineName(macro, cell)) {
			variables.put(macro, cell);
		}
	}

	/**
	 * 为表单的每个字段建立单元格和名称
	 */
	protected void prepareFields() {
		for (String fieldName : form.getFieldNames()) {
			String fieldType = form.fieldType(fieldName);
			if ("comment".equals(fieldType) || "embed".equals(fieldType)) {
				continue;
			}
			String label = form.fieldLabel(fieldName);
			HSSFCell cell = newCell();
			if (label != null && label.length() > 0 && !variables.containsKey(label)) {
				defineName(label, cell);
				variables.put(label, cell);
				variableFields.put(label, fieldName);
			}
			fieldCells.put(fieldName, cell);
			fieldColumns.put(fieldName, form.tableFieldName(fieldName));
			fieldTypes.put(fieldName, fieldType);
		}
		// 表单中未定义的系统字段，以中文名称引用
		String[] systemFields = { "id", "created", "updated", "creatorname", "creatornum", "updatorname", "updatornum" };
		for (String fieldName : systemFields) {
			if (fieldCells.containsKey(fieldName)) {
				continue;
			}
			String label = TableConstants.getSystemFieldChineseName(fieldName);
			if (variables.containsKey(label)) {
				continue;
			}
			HSSFCell cell = addVariable(label);
			variableFields.put(label, fieldName);
			fieldCells.put(fieldName, cell);
			fieldColumns.put(fieldName, fieldName.toUpperCase());
			fieldTypes.put(fieldName, "system");
		}
	}

	/**
	 * 为启用公式的字段设置公式
	 */
	protected void prepareFieldFormulas() {
		for (String fieldName : form.getFieldNames()) {
			if (!"true".equals(form.fieldAttr(fieldName, "enableFormula"))) {
				continue;
			}
			HSSFCell cell = fieldCells.get(fieldName);
			if (cell == null) {
				continue;
			}
			String column = fieldColumns.get(fieldName);
			formulaFields.put(column, fieldName);
			setFormula(column, cell, formulaText(form, fieldName));
		}
	}

	/**
	 * 字段的公式文本：字段节点下的 formula 元素，或 formula 属性
	 */
	public static String formulaText(Form form, String fieldName) {
		try {
			Node node = form.selectSingleNode("/entry/content/form/fields/field[@name='" + fieldName + "']/formula");
			if (node != null) {
				String text = node.getTextContent();
				if (text != null && text.trim().length() > 0) {
					return text.trim();
				}
			}
		} catch (Exception ex) {
		}
		String text = form.fieldAttr(fieldName, "formula");
		return text == null ? "" : text.trim();
	}

	/**
	 * 启用了公式的字段名列表
	 */
	public static List<String> formulaFieldNames(Form form) {
		List<String> list = new ArrayList<String>();
		for (String fieldName : form.getFieldNames()) {
			if ("true".equals(form.fieldAttr(fieldName, "enableFormula"))) {
				list.add(fieldName);
			}
		}
		return list;
	}

	// ------------------------------------------------------------------
	// 值的转换
	// ------------------------------------------------------------------

	/**
	 * 把 Java 值放入单元格
	 */
	public static void setCellValue(HSSFCell cell, Object value) {
		if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
			cell.setCellType(Cell.CELL_TYPE_BLANK);
		}
		if (value == null || value instanceof Blank) {
			cell.setCellType(Cell.CELL_TYPE_BLANK);
		} else if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				cell.setCellErrorValue(FormulaError.NUM.getCode());
			} else {
				cell.setCellValue(d);
			}
		} else if (value instanceof Boolean) {
			cell.setCellValue(((Boolean) value).booleanValue());
		} else if (value instanceof Date) {
			cell.setCellValue(DateUtil.getExcelDate((Date) value));
		} else if (value instanceof EvalError) {
			cell.setCellErrorValue(errorCode(((EvalError) value).getErrorInfo()));
		} else if (value instanceof ErrorEval) {
			cell.setCellErrorValue((byte) ((ErrorEval) value).getErrorCode());
		} else {
			String s = value.toString();
			if (s.length() == 0) {
				cell.setCellType(Cell.CELL_TYPE_BLANK);
			} else {
				cell.setCellValue(s);
			}
		}
	}

	private static byte errorCode(String info) {
		try {
			if (info != null) {
				for (FormulaError fe : FormulaError.values()) {
					if (info.startsWith(fe.getString())) {
						return fe.getCode();
					}
				}
			}
		} catch (Exception ex) {
		}
		return FormulaError.VALUE.getCode();
	}

	/**
	 * 计算结果转换为 Java 值
	 */
	public static Object toJavaValue(CellValue cv) {
		if (cv == null) {
			return Blank.INSTANCE;
		}
		switch (cv.getCellType()) {
		case Cell.CELL_TYPE_NUMERIC:
			return Double.valueOf(cv.getNumberValue());
		case Cell.CELL_TYPE_STRING:
			return cv.getStringValue();
		case Cell.CELL_TYPE_BOOLEAN:
			return Boolean.valueOf(cv.getBooleanValue());
		case Cell.CELL_TYPE_ERROR:
			return new EvalError(null, null, ErrorEval.getText(cv.getErrorValue()), null);
		default:
			return Blank.INSTANCE;
		}
	}

	/**
	 * 字段的存储值转换为公式中的值：下拉框、复选框取选项文本，树取结点路径，日期字符串转为日期
	 */
	public static Object toFormulaValue(Form form, String fieldName, String fieldType, Object value) {
		if (value == null) {
			return null;
		}
		try {
			if ("reference".equals(fieldType)) {
				Form sform = Form.load(form.fieldAttr(fieldName, "sourceFormId"));
				String sfieldName = form.fieldAttr(fieldName, "sourceFieldName");
				if (sform.getId() != null && sfieldName != null && sfieldName.length() > 0) {
					return toFormulaValue(sform, sfieldName, sform.fieldType(sfieldName), value);
				}
				return value;
			}
			if ("dropdown_list".equals(fieldType)) {
				String s = value.toString().trim();
				if (s.length() == 0 || "0".equals(s)) {
					return null;
				}
				String option = form.dropdownOption(fieldName, value);
				return option == null || option.length() == 0 ? value : option;
			}
			if ("checkbox".equals(fieldType)) {
				String s = value.toString().trim();
				if (s.length() == 0) {
					return null;
				}
				String options = form.checkboxOptionString(fieldName, s);
				if (options == null) {
					options = s;
				}
				if (!(options.startsWith("$V(") && options.endsWith(")$"))) {
					options = "$V(" + options + ")$";
				}
				return options;
			}
			if ("tree".equals(fieldType)) {
				String s = value.toString().trim();
				if (s.length() == 0) {
					return null;
				}
				String path = form.treeNodePath(fieldName, s);
				return path == null || path.length() == 0 ? s : path;
			}
			if ("date".equals(fieldType) || "datetime".equals(fieldType)
					|| ("system".equals(fieldType) && ("created".equals(fieldName) || "updated".equals(fieldName)))) {
				if (value instanceof Date) {
					return value;
				}
				Date d = parseDate(value.toString());
				return d == null ? value : d;
			}
			if ("number".equals(fieldType)) {
				if (value instanceof Number) {
					return value;
				}
				String s = value.toString().trim();
				if (s.length() == 0) {
					return null;
				}
				try {
					return Double.valueOf(s);
				} catch (Exception ex) {
					return s;
				}
			}
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
		}
		if (value instanceof byte[]) {
			return null;
		}
		return value;
	}

	/**
	 * 公式计算结果转换为字段的存储值
	 */
	public static Object toFieldValue(Form form, String fieldName, Object val) {
		if (val == null || val instanceof Blank || val instanceof EvalError) {
			return null;
		}
		String fieldType = form.fieldType(fieldName);
		try {
			if ("number".equals(fieldType)) {
				BigDecimal bd = toBigDecimal(val);
				if (bd == null) {
					return null;
				}
				String pointnum = form.fieldAttr(fieldName, "pointnum");
				if (pointnum != null && pointnum.trim().matches("[0-9]+")) {
					bd = bd.setScale(Integer.parseInt(pointnum.trim()), RoundingMode.HALF_UP);
				}
				return bd;
			}
			if ("date".equals(fieldType) || "datetime".equals(fieldType)) {
				Date d = null;
				if (val instanceof Number) {
					d = DateUtil.getJavaDate(((Number) val).doubleValue());
				} else if (val instanceof Date) {
					d = (Date) val;
				} else {
					d = parseDate(val.toString());
				}
				if (d == null) {
					return null;
				}
				if ("date".equals(fieldType)) {
					return new java.sql.Date(d.getTime());
				}
				return new Timestamp(d.getTime());
			}
			if ("dropdown_list".equals(fieldType)) {
				String s = toText(val);
				if (s.length() == 0) {
					return null;
				}
				Integer id = form.dropdownOptionId(fieldName, s);
				if (id == null && val instanceof Number) {
					int i = ((Number) val).intValue();
					String option = form.dropdownOption(fieldName, Integer.valueOf(i));
					if (option != null && option.length() > 0) {
						id = Integer.valueOf(i);
					}
				}
				return id;
			}
			if ("checkbox".equals(fieldType)) {
				String s = toText(val);
				if (s.startsWith("$V(") && s.endsWith(")$")) {
					s = s.substring(3, s.length() - 2);
				}
				if (s.trim().length() == 0) {
					return null;
				}
				return form.checkboxOptionIdString(fieldName, s);
			}
			if ("tree".equals(fieldType)) {
				String s = toText(val);
				if (s.length() == 0) {
					return null;
				}
				String nodeId = form.treeNodeId(fieldName, s);
				if (nodeId == null && s.matches("[0-9]+")) {
					nodeId = s;
				}
				return nodeId;
			}
			if ("reference".equals(fieldType)) {
				return referenceId(form, fieldName, val);
			}
			if ("system".equals(fieldType) || "comment".equals(fieldType) || "embed".equals(fieldType)) {
				return null;
			}
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
			return null;
		}
		return toText(val);
	}

	/**
	 * 引用字段的计算值：数字为被引用记录的 ID，文本按被引用字段的值查找记录
	 */
	private static Integer referenceId(Form form, String fieldName, Object val) {
		if (val instanceof Number) {
			return Integer.valueOf(((Number) val).intValue());
		}
		String s = toText(val);
		if (s.length() == 0) {
			return null;
		}
		Form sform = Form.load(form.fieldAttr(fieldName, "sourceFormId"));
		String sfieldName = form.fieldAttr(fieldName, "sourceFieldName");
		if (sform.getId() == null || sfieldName == null || sfieldName.length() == 0) {
			return s.matches("[0-9]+") ? Integer.valueOf(s) : null;
		}
		Object svalue = toFieldValue(sform, sfieldName, s);
		if (svalue == null) {
			return null;
		}
		Connection con = TransactionContext.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement("SELECT ID FROM " + sform.getTableName() + " WHERE "
					+ sform.tableFieldName(sfieldName) + " = ? ORDER BY ID");
			ps.setObject(1, svalue);
			rs = ps.executeQuery();
			if (rs.next()) {
				return Integer.valueOf(rs.getInt(1));
			}
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
			} catch (Exception ex) {
			}
		}
		return s.matches("[0-9]+") ? Integer.valueOf(s) : null;
	}

	private static BigDecimal toBigDecimal(Object val) {
		if (val instanceof BigDecimal) {
			return (BigDecimal) val;
		}
		if (val instanceof Number) {
			double d = ((Number) val).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				return null;
			}
			return new BigDecimal(String.valueOf(d));
		}
		if (val instanceof Boolean) {
			return ((Boolean) val).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String s = val.toString().trim();
		if (s.length() == 0) {
			return null;
		}
		try {
			return new BigDecimal(s);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * 计算结果的文本形式：整数不带小数点，逻辑值为 TRUE/FALSE
	 */
	public static String toText(Object val) {
		if (val == null || val instanceof Blank) {
			return "";
		}
		if (val instanceof Double || val instanceof Float) {
			double d = ((Number) val).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				return "";
			}
			if (d == Math.rint(d) && Math.abs(d) < 1e15) {
				return String.valueOf((long) d);
			}
			return new BigDecimal(String.valueOf(d)).stripTrailingZeros().toPlainString();
		}
		if (val instanceof BigDecimal) {
			return ((BigDecimal) val).stripTrailingZeros().toPlainString();
		}
		if (val instanceof Boolean) {
			return ((Boolean) val).booleanValue() ? "TRUE" : "FALSE";
		}
		if (val instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) val);
		}
		return val.toString();
	}

	/**
	 * 解析日期：yyyy-MM-dd HH:mm:ss、yyyy-MM-dd HH:mm、yyyy-MM-dd、yyyy/MM/dd
	 */
	public static Date parseDate(String s) {
		if (s == null) {
			return null;
		}
		s = s.trim();
		String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss",
				"yyyy/MM/dd HH:mm", "yyyy/MM/dd", "yyyy年MM月dd日" };
		for (String pattern : patterns) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(pattern);
				sdf.setLenient(false);
				java.text.ParsePosition pos = new java.text.ParsePosition(0);
				Date d = sdf.parse(s, pos);
				if (d != null && pos.getIndex() == s.length()) {
					return d;
				}
			} catch (Exception ex) {
			}
		}
		return null;
	}

	private static String rootMessage(Throwable ex) {
		Throwable t = ex;
		String msg = ex.getMessage();
		while (t.getCause() != null && t.getCause() != t) {
			t = t.getCause();
			if (t.getMessage() != null) {
				msg = t.getMessage();
			}
		}
		return msg;
	}
}
