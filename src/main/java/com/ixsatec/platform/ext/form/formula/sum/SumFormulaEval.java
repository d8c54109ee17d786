package com.ixsatec.platform.ext.form.formula.sum;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.formula.FormulaEval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.ss.usermodel.Name;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 汇总行公式的计算
 * 
 * 工作表名为 "<tableId>#汇总"。表单的每个字段占一列，字段标签定义为该列（查询结果的所有记录）的区域，
 * 因此汇总公式可以写 SUM(金额)、AVERAGE(单价)、COUNT(数量)、MAX(日期) 等；
 * 汇总项的标签也定义为名称，汇总公式之间可以互相引用。
 * 
 * evaluate 的数据：键为表字段名，值为该列所有记录的值（List），计算结果以汇总项标签为键写回。
 */
public class SumFormulaEval extends FormulaEval {

	// 字段名 → 列号
	protected Map<String, Integer> fieldColumnIndexes = new LinkedHashMap<String, Integer>();

	// 字段名 → 区域名称
	protected Map<String, Name> rangeNames = new HashMap<String, Name>();

	// 公式键（汇总项标签） → 公式
	protected Map<String, String> formulas = new LinkedHashMap<String, String>();

	private int rowCount = 1;

	public SumFormulaEval(Form form) {
		this(form, form.getTableId() + "#汇总", sumFormulas(form), true);
	}

	/**
	 * 供子类使用：formulas 为公式键到公式的映射，keyNames 为真时以公式键定义名称
	 */
	protected SumFormulaEval(Form form, String sheetName, Map<String, String> formulas, boolean keyNames) {
		super(null, sheetName);
		this.form = form;
		this.formulas.putAll(formulas);
		// 先为汇总项建立单元格和名称，再设置公式（公式之间可以互相引用）
		Map<String, HSSFCell> cells = new LinkedHashMap<String, HSSFCell>();
		for (String key : formulas.keySet()) {
			cells.put(key, newCell());
		}
		prepareColumns();
		if (keyNames) {
			for (Map.Entry<String, HSSFCell> entry : cells.entrySet()) {
				if (!variables.containsKey(entry.getKey()) && defineName(entry.getKey(), entry.getValue())) {
					variables.put(entry.getKey(), entry.getValue());
				}
			}
		}
		for (Map.Entry<String, HSSFCell> entry : cells.entrySet()) {
			setFormula(entry.getKey(), entry.getValue(), formulas.get(entry.getKey()));
		}
	}

	/**
	 * 表单的汇总项：标签 → 公式
	 */
	public static Map<String, String> sumFormulas(Form form) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		try {
			NodeList nl = form.evaluateXpath("/entry/content/form/sumline/sumfield").nodelist();
			for (int i = 0; nl != null && i < nl.getLength(); i++) {
				Node node = nl.item(i);
				Node labelNode = node.getAttributes().getNamedItem("label");
				if (labelNode == null) {
					continue;
				}
				map.put(labelNode.getNodeValue(), formulaOf(node));
			}
		} catch (Exception ex) {
		}
		return map;
	}

	/**
	 * 节点中的公式：formula 属性、formula 子元素或节点文本
	 */
	public static String formulaOf(Node node) {
		if (node == null) {
			return "";
		}
		Node attr = node.getAttributes() == null ? null : node.getAttributes().getNamedItem("formula");
		if (attr != null && attr.getNodeValue().trim().length() > 0) {
			return attr.getNodeValue().trim();
		}
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if ("formula".equals(child.getNodeName())) {
				return child.getTextContent().trim();
			}
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(child.getNodeValue());
			}
		}
		return sb.toString().trim();
	}

	/**
	 * 每个字段一列，字段标签定义为该列的区域
	 */
	private void prepareColumns() {
		int col = 1;
		for (String fieldName : form.getFieldNames()) {
			String fieldType = form.fieldType(fieldName);
			if ("comment".equals(fieldType) || "embed".equals(fieldType)) {
				continue;
			}
			fieldColumnIndexes.put(fieldName, Integer.valueOf(col));
			fieldColumns.put(fieldName, form.tableFieldName(fieldName));
			fieldTypes.put(fieldName, fieldType);
			String label = form.fieldLabel(fieldName);
			HSSFCell first = cellAt(0, col);
			if (label != null && !variables.containsKey(label) && defineName(label, first)) {
				variables.put(label, first);
				variableFields.put(label, fieldName);
				for (int i = 0; i < workbook.getNumberOfNames(); i++) {
					Name n = workbook.getNameAt(i);
					if (label.equals(n.getNameName())) {
						rangeNames.put(fieldName, n);
						break;
					}
				}
			}
			col++;
		}
		resizeRanges(1);
	}

	private void resizeRanges(int rows) {
		rowCount = rows < 1 ? 1 : rows;
		for (Map.Entry<String, Name> entry : rangeNames.entrySet()) {
			int col = fieldColumnIndexes.get(entry.getKey()).intValue();
			String colName = columnName(col);
			entry.getValue().setRefersToFormula("'" + sheetName + "'!$" + colName + "$1:$" + colName + "$" + rowCount);
		}
		structureChanged();
	}

	private static String columnName(int col) {
		StringBuffer sb = new StringBuffer();
		int c = col + 1;
		while (c > 0) {
			int rem = (c - 1) % 26;
			sb.insert(0, (char) ('A' + rem));
			c = (c - 1) / 26;
		}
		return sb.toString();
	}

	/**
	 * 把各列的值放入工作表：data 的键为表字段名，值为 List（或单个值）
	 */
	@SuppressWarnings("unchecked")
	public void fillColumns(Map<String, Object> data) {
		int rows = 0;
		Map<String, List<Object>> columns = new HashMap<String, List<Object>>();
		for (Map.Entry<String, Integer> entry : fieldColumnIndexes.entrySet()) {
			String fieldName = entry.getKey();
			Object v = data == null ? null : data.get(fieldColumns.get(fieldName));
			List<Object> values = new ArrayList<Object>();
			if (v instanceof List) {
				values.addAll((List<Object>) v);
			} else if (v != null) {
				values.add(v);
			}
			columns.put(fieldName, values);
			rows = Math.max(rows, values.size());
		}
		for (Map.Entry<String, Integer> entry : fieldColumnIndexes.entrySet()) {
			String fieldName = entry.getKey();
			int col = entry.getValue().intValue();
			List<Object> values = columns.get(fieldName);
			String fieldType = fieldTypes.get(fieldName);
			for (int r = 0; r < Math.max(rows, 1); r++) {
				Object v = r < values.size() ? values.get(r) : null;
				setCellValue(cellAt(r, col), toFormulaValue(form, fieldName, fieldType, v));
			}
		}
		fillMacros(data);
		resizeRanges(rows);
		clearCache();
	}

	/**
	 * 计算汇总项（fieldLabel 为空时计算全部）；data 为空时只做语法检查。结果以汇总项标签为键写回 data
	 */
	@Override
	public void evaluate(Map<String, Object> data, String fieldLabel) {
		resetErrors();
		fillColumns(data);
		for (String key : formulas.keySet()) {
			if (fieldLabel != null && !fieldLabel.equals(key)) {
				continue;
			}
			Object val = evaluateFormula(key);
			if (data != null) {
				data.put(key, val instanceof EvalError ? null : val);
			}
		}
	}

	@Override
	public void evaluate(Map<String, Object> data) {
		evaluate(data, null);
	}

	public List<String> getFormulaKeys() {
		return new ArrayList<String>(formulas.keySet());
	}

	/**
	 * 把记录行（键为表字段名）转换为按列的数据
	 */
	public static Map<String, Object> toColumns(List<Map<String, Object>> rows) {
		Map<String, Object> columns = new HashMap<String, Object>();
		for (Map<String, Object> row : rows) {
			for (Map.Entry<String, Object> entry : row.entrySet()) {
				@SuppressWarnings("unchecked")
				List<Object> list = (List<Object>) columns.get(entry.getKey());
				if (list == null) {
					list = new ArrayList<Object>();
					columns.put(entry.getKey(), list);
				}
				list.add(entry.getValue());
			}
		}
		return columns;
	}
}
