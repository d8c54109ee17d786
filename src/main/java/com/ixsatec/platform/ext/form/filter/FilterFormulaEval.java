package com.ixsatec.platform.ext.form.filter;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.formula.FormulaEval;
import com.ixsatec.platform.ext.form.formula.sum.SumFormulaEval;
import com.ixsatec.platform.ext.form.trigger.context.Filter;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 筛选条件的公式计算
 * 
 * 筛选条件的格式（表单的查询筛选 /entry/content/form/filter、引用字段的筛选、触发器组的上下文记录筛选、自定义查询）：
 * &lt;filter enable="true" type="and|or"&gt;
 *   &lt;item label="条件名" fieldName="被筛选的字段名" type="EQ"&gt;值公式&lt;/item&gt;...
 * &lt;/filter&gt;
 * type：EQ NOTEQ GT GE LT LE LIKE STARTWITH ENDWITH IN NOTIN ISNULL ISNOTNULL BOOL ASC DESC；
 * 值公式在当前用户（和当前记录，见 fillFields）的环境中计算，公式中可引用本表单的字段标签。
 */
public class FilterFormulaEval extends FormulaEval {

	/**
	 * 一个筛选条件
	 */
	public static class Condition {
		private String label;
		private String fieldName;
		private String type;
		private String formula;

		public String getLabel() {
			return label;
		}

		public String getFieldName() {
			return fieldName;
		}

		public String getType() {
			return type;
		}

		public String getFormula() {
			return formula;
		}

		/**
		 * 是否需要计算值
		 */
		public boolean hasValue() {
			return !("ISNULL".equals(type) || "ISNOTNULL".equals(type) || "ASC".equals(type) || "DESC".equals(type));
		}
	}

	protected List<Condition> conditions = new ArrayList<Condition>();

	protected String logic = "and";

	protected HashMap<String, EvalError> filterErrors = new HashMap<String, EvalError>();

	public FilterFormulaEval(Form form) {
		super(form, form.getTableId() + "#筛选");
	}

	protected FilterFormulaEval(Form form, String sheetName) {
		super(form, sheetName);
	}

	/**
	 * 读取筛选条件（filter 节点），并设置各条件的值公式
	 */
	public void initFilterFormula(Node filterNode) {
		conditions = parseConditions(filterNode);
		logic = "and";
		if (filterNode != null && filterNode.getAttributes() != null) {
			Node type = filterNode.getAttributes().getNamedItem("type");
			if (type != null && "or".equalsIgnoreCase(type.getNodeValue().trim())) {
				logic = "or";
			}
		}
		for (Condition c : conditions) {
			if (c.hasValue()) {
				addFormula(c.label, c.formula);
			}
		}
	}

	/**
	 * 从 XML 文本读取筛选条件
	 */
	public void initFilterFormula(String xml) {
		initFilterFormula(parseFilterNode(xml));
	}

	/**
	 * 解析 XML 文本，返回其中的 filter 节点（根节点为 filter 或包含 filter）
	 */
	public static Node parseFilterNode(String xml) {
		if (xml == null || xml.trim().length() == 0) {
			return null;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(xml.trim())));
			Node root = doc.getDocumentElement();
			if ("filter".equals(root.getNodeName())) {
				return root;
			}
			NodeList nl = doc.getElementsByTagName("filter");
			if (nl.getLength() > 0) {
				return nl.item(0);
			}
			return root;
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * filter 节点下的筛选条件
	 */
	public static List<Condition> parseConditions(Node filterNode) {
		List<Condition> list = new ArrayList<Condition>();
		if (filterNode == null) {
			return list;
		}
		NodeList children = filterNode.getChildNodes();
		int counter = 0;
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE || !"item".equals(node.getNodeName())) {
				continue;
			}
			counter++;
			Condition c = new Condition();
			c.label = attr(node, "label");
			if (c.label == null || c.label.length() == 0) {
				c.label = String.valueOf(counter);
			}
			c.fieldName = attr(node, "fieldName");
			if (c.fieldName == null) {
				c.fieldName = attr(node, "name");
			}
			String type = attr(node, "type");
			if (type == null) {
				type = attr(node, "operator");
			}
			c.type = Filter.normalizeType(type);
			c.formula = SumFormulaEval.formulaOf(node);
			list.add(c);
		}
		return list;
	}

	private static String attr(Node node, String name) {
		Node a = node.getAttributes() == null ? null : node.getAttributes().getNamedItem(name);
		return a == null ? null : a.getNodeValue();
	}

	public List<Condition> getConditions() {
		return conditions;
	}

	public String getLogic() {
		return logic;
	}

	/**
	 * 计算各条件的值，按条件的次序返回（List&lt;Object&gt;，不需要值的条件为 null）
	 */
	public Object getFilterData() {
		filterErrors.clear();
		clearCache();
		List<Object> values = new ArrayList<Object>();
		for (Condition c : conditions) {
			if (!c.hasValue()) {
				values.add(null);
				continue;
			}
			Object val = evaluateFormula(c.label);
			if (val instanceof EvalError) {
				filterErrors.put(c.label, (EvalError) val);
				values.add(null);
			} else if (val instanceof Blank) {
				values.add(null);
			} else {
				values.add(val);
			}
		}
		return values;
	}

	/**
	 * 最近一次计算各条件值的错误，键为条件名
	 */
	public Object getFilterEvalErrors() {
		return filterErrors;
	}

	/**
	 * 按条件和计算出的值生成 SQL 条件（字段属于 target 表单），参数加入 params；没有条件时返回空串
	 */
	public String buildWhere(Form target, List<Object> values, List<Object> params) {
		return buildWhere(target, conditions, values, logic, params);
	}

	public static String buildWhere(Form target, List<Condition> conditions, List<Object> values, String logic,
			List<Object> params) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < conditions.size(); i++) {
			Condition c = conditions.get(i);
			if ("ASC".equals(c.type) || "DESC".equals(c.type)) {
				continue;
			}
			Object value = values == null || i >= values.size() ? null : values.get(i);
			String sql = condition(target, c, value, params);
			if (sql == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(" " + ("or".equals(logic) ? "OR" : "AND") + " ");
			}
			sb.append(sql);
		}
		if (sb.length() == 0) {
			return "";
		}
		return "(" + sb.toString() + ")";
	}

	/**
	 * 排序：ASC/DESC 条件生成的 ORDER BY 子句内容，没有时返回空串
	 */
	public static String buildOrderBy(Form target, List<Condition> conditions) {
		StringBuffer sb = new StringBuffer();
		for (Condition c : conditions) {
			if (("ASC".equals(c.type) || "DESC".equals(c.type)) && c.fieldName != null) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(target.tableFieldName(c.fieldName) + " " + c.type);
			}
		}
		return sb.toString();
	}

	private static String condition(Form target, Condition c, Object value, List<Object> params) {
		if (c.fieldName == null || c.fieldName.length() == 0) {
			if ("BOOL".equals(c.type)) {
				return isTrue(value) ? "1=1" : "1=2";
			}
			return null;
		}
		String column = target.tableFieldName(c.fieldName);
		String type = c.type;
		if ("BOOL".equals(type)) {
			return isTrue(value) ? "1=1" : "1=2";
		}
		if ("ISNULL".equals(type)) {
			return column + " IS NULL";
		}
		if ("ISNOTNULL".equals(type)) {
			return column + " IS NOT NULL";
		}
		if ("IN".equals(type) || "NOTIN".equals(type)) {
			List<Object> list = new ArrayList<Object>();
			if (value != null) {
				String s = FormulaEval.toText(value);
				if (s.startsWith("$V(") && s.endsWith(")$")) {
					s = s.substring(3, s.length() - 2);
				}
				for (String part : s.split(",")) {
					if (part.trim().length() == 0) {
						continue;
					}
					Object v = fieldValue(target, c.fieldName, part.trim());
					if (v != null && !list.contains(v)) {
						list.add(v);
					}
				}
			}
			if (list.size() == 0) {
				return "IN".equals(type) ? "1=2" : null;
			}
			StringBuffer in = new StringBuffer();
			for (Object v : list) {
				in.append(in.length() > 0 ? ",?" : "?");
				params.add(v);
			}
			return column + ("IN".equals(type) ? " IN (" : " NOT IN (") + in + ")";
		}
		if ("LIKE".equals(type) || "STARTWITH".equals(type) || "ENDWITH".equals(type)) {
			if (value == null) {
				return null;
			}
			String s = FormulaEval.toText(value);
			if ("LIKE".equals(type)) {
				s = "%" + s + "%";
			} else if ("STARTWITH".equals(type)) {
				s = s + "%";
			} else {
				s = "%" + s;
			}
			params.add(s);
			return column + " LIKE ?";
		}
		Object v = value == null ? null : fieldValue(target, c.fieldName, value);
		if ("EQ".equals(type)) {
			if (v == null) {
				return column + " IS NULL";
			}
			params.add(v);
			return column + " = ?";
		}
		if ("NOTEQ".equals(type)) {
			if (v == null) {
				return column + " IS NOT NULL";
			}
			params.add(v);
			return "(" + column + " <> ? OR " + column + " IS NULL)";
		}
		String op = null;
		if ("GT".equals(type)) {
			op = ">";
		} else if ("GE".equals(type)) {
			op = ">=";
		} else if ("LT".equals(type)) {
			op = "<";
		} else if ("LE".equals(type)) {
			op = "<=";
		}
		if (op == null || v == null) {
			return null;
		}
		params.add(v);
		return column + " " + op + " ?";
	}

	/**
	 * 公式值转换为字段的存储值（引用字段按被引用字段的值查找记录ID）
	 */
	private static Object fieldValue(Form target, String fieldName, Object value) {
		Object v = FormulaEval.toFieldValue(target, fieldName, value);
		if (v == null && !"dropdown_list".equals(target.fieldType(fieldName))
				&& !"tree".equals(target.fieldType(fieldName))) {
			return value instanceof Blank ? null : FormulaEval.toText(value);
		}
		return v;
	}

	private static boolean isTrue(Object value) {
		if (value == null) {
			return false;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		String s = value.toString().trim();
		return s.length() > 0 && !"false".equalsIgnoreCase(s) && !"0".equals(s);
	}

	/**
	 * 设置当前记录的数据（键为表字段名），值公式中可引用记录的字段
	 */
	public void setRecordData(Map<String, Object> data) {
		fillFields(data);
	}
}
