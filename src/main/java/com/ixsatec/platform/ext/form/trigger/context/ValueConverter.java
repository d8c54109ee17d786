package com.ixsatec.platform.ext.form.trigger.context;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.formula.FormulaEval;
import com.ixsatec.platform.ext.form.table.TableConstants;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.DynaProperty;
import org.apache.poi.ss.usermodel.DateUtil;

/**
 * 公式中的名字与记录数据之间的转换。
 * 公式中引用字段的名字：
 * <ul>
 * <li>当前记录：字段标题，如 数量；系统字段：序号、创建时间、修改时间、创建人、创建人ID、修改人、修改人ID</li>
 * <li>当前记录修改前的值：原.字段标题</li>
 * <li>数据源记录：源.字段标题</li>
 * <li>目标记录：目标.字段标题</li>
 * <li>条件数据源的第一条记录：条件.字段标题，符合条件的记录数：条件.记录数</li>
 * <li>变量：变量.变量名</li>
 * </ul>
 * 字段值与公式值的转换同公式引擎（FormulaEval.toFormulaValue、toFieldValue）：下拉列表、复选框为选项文字，树为结点路径。
 */
public class ValueConverter {

	public static final String PRE = "原.";

	public static final String SOURCE = "源.";

	public static final String TARGET = "目标.";

	public static final String CONDITION = "条件.";

	public static final String VARIABLE = "变量.";

	public static final String COUNT = "记录数";

	public static final String[][] SYSTEM_FIELDS = { { "id", "序号" }, { "created", "创建时间" }, { "updated", "修改时间" }, { "creatorname", "创建人" }, { "creatornum", "创建人ID" }, { "updatorname", "修改人" }, { "updatornum", "修改人ID" } };

	/**
	 * 表单的字段名（含系统字段）
	 */
	public static List<String> fieldNames(Form form) {
		List<String> list = new ArrayList<String>();
		if (form == null) {
			return list;
		}
		list.addAll(form.getFieldNames());
		for (String[] sf : SYSTEM_FIELDS) {
			if (!list.contains(sf[0])) {
				list.add(sf[0]);
			}
		}
		return list;
	}

	/**
	 * 字段在公式中的标题
	 */
	public static String label(Form form, String fieldName) {
		for (String[] sf : SYSTEM_FIELDS) {
			if (sf[0].equalsIgnoreCase(fieldName)) {
				return sf[1];
			}
		}
		String label = form.fieldLabel(fieldName);
		return label == null || label.trim().length() == 0 ? fieldName : label.trim();
	}

	/**
	 * 标题对应的字段名，找不到时返回 null
	 */
	public static String fieldNameByLabel(Form form, String label) {
		for (String fn : fieldNames(form)) {
			if (label(form, fn).equals(label)) {
				return fn;
			}
		}
		return null;
	}

	public static String fieldType(Form form, String fieldName) {
		if (TableConstants.isSystemField(fieldName)) {
			return "system";
		}
		String type = form.fieldType(fieldName);
		return type == null ? "" : type;
	}

	/**
	 * 为表单的全部字段定义名字（前缀 + 标题）
	 */
	public static void defineNames(FormulaBook book, String prefix, Form form) {
		for (String fn : fieldNames(form)) {
			String type = fieldType(form, fn);
			if ("embed".equals(type) || "comment".equals(type)) {
				continue;
			}
			book.defineName(prefix + label(form, fn));
		}
	}

	/**
	 * 记录中字段的原值
	 */
	public static Object rawValue(Record r, Form form, String fieldName) {
		if (r == null || r.getData() == null) {
			return null;
		}
		try {
			return r.getData().get(form.tableFieldName(fieldName));
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * 把记录的值放入工作簿（record 为 null 时全部为空）
	 */
	public static void bindRecord(FormulaBook book, String prefix, Form form, Record r) {
		Map<String, Object> data = null;
		if (r != null && r.getData() != null) {
			try {
				data = FormulaEval.recordData(r);
			} catch (Exception ex) {
				data = null;
			}
		}
		for (String fn : fieldNames(form)) {
			String name = prefix + label(form, fn);
			if (book.hasName(name)) {
				String column = form.tableFieldName(fn);
				Object raw = data != null && data.containsKey(column) && !TableConstants.isSystemField(fn) ? data.get(column) : rawValue(r, form, fn);
				book.setValue(name, toFormula(form, fn, raw));
			}
		}
	}

	/**
	 * 把字段名对应的值放入工作簿（data 为 null 时全部为空）
	 */
	public static void bindData(FormulaBook book, String prefix, Form form, Map<String, Object> byFieldName) {
		for (String fn : fieldNames(form)) {
			String name = prefix + label(form, fn);
			if (book.hasName(name)) {
				book.setValue(name, toFormula(form, fn, byFieldName == null ? null : byFieldName.get(fn)));
			}
		}
	}

	/**
	 * 数据库中的值转为公式中的值
	 */
	public static Object toFormula(Form form, String fieldName, Object raw) {
		if (raw == null) {
			return null;
		}
		if (raw instanceof Clob) {
			try {
				Clob clob = (Clob) raw;
				raw = clob.getSubString(1, (int) clob.length());
			} catch (Exception ex) {
				return null;
			}
		}
		String type = fieldType(form, fieldName);
		if ("system".equals(type)) {
			return raw;
		}
		return FormulaEval.toFormulaValue(form, fieldName, type, raw);
	}

	/**
	 * 公式结果转为字段的值（按字段类型）
	 */
	public static Object toField(Form form, String fieldName, Object v) {
		if (v == null) {
			return null;
		}
		String type = fieldType(form, fieldName);
		try {
			if ("system".equals(type)) {
				String fn = fieldName.toLowerCase();
				if ("id".equals(fn)) {
					return toInteger(v);
				}
				if ("created".equals(fn) || "updated".equals(fn)) {
					return toTimestamp(v);
				}
				return toText(v);
			}
			return FormulaEval.toFieldValue(form, fieldName, v);
		} catch (Exception ex) {
			throw new IllegalArgumentException("字段“" + label(form, fieldName) + "”的值“" + v + "”无效");
		}
	}

	/**
	 * 过滤条件的参数值：转为字段类型，文本字段的空值为空串
	 */
	public static Object toParameter(Form form, FilterItem fi, Object v) {
		if (form == null || fi.getFieldName() == null || fi.getFieldName().length() == 0) {
			return v;
		}
		if (v == null) {
			return Filter.isTextType(fi) ? "" : null;
		}
		if (v instanceof String) {
			String s = (String) v;
			if ((s.startsWith("$V(") || s.startsWith("$Q(")) && s.endsWith(")$")) {
				return s;
			}
		}
		String type = fi.getFieldType();
		if ("LIKE".equals(fi.getFilterType()) || "STARTWITH".equals(fi.getFilterType()) || "ENDWITH".equals(fi.getFilterType())) {
			return v == null ? null : toText(v);
		}
		if (fi.isReferenceField()) {
			Form sform = Form.load(fi.getSourceFormId());
			return toField(sform, fi.getSourceFieldName(), v);
		}
		if ("checkbox".equals(type)) {
			return v == null ? null : toText(v);
		}
		Object val = toField(form, fi.getFieldName(), v);
		if (val instanceof java.sql.Date || val instanceof Timestamp || val instanceof BigDecimal || val instanceof Integer) {
			return val;
		}
		if (val == null && Filter.isTextType(fi)) {
			return "";
		}
		return val;
	}

	public static String toText(Object v) {
		if (v == null) {
			return "";
		}
		if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
				return String.valueOf((long) d);
			}
			return new BigDecimal(String.valueOf(d)).stripTrailingZeros().toPlainString();
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).stripTrailingZeros().toPlainString();
		}
		if (v instanceof Timestamp) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
		}
		if (v instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
		}
		return v.toString();
	}

	public static Integer toInteger(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		String s = v.toString().trim();
		if (s.length() == 0) {
			return null;
		}
		return new BigDecimal(s).intValue();
	}

	public static Date toDate(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof Number) {
			return DateUtil.getJavaDate(((Number) v).doubleValue());
		}
		String s = v.toString().trim();
		if (s.length() == 0) {
			return null;
		}
		if (s.matches("-?\\d+(\\.\\d+)?")) {
			return DateUtil.getJavaDate(Double.parseDouble(s));
		}
		try {
			if (s.length() > 10) {
				return Timestamp.valueOf(s.length() == 16 ? s + ":00" : s);
			}
			return java.sql.Date.valueOf(s.replace('/', '-'));
		} catch (Exception ex) {
			throw new IllegalArgumentException(s);
		}
	}

	public static Timestamp toTimestamp(Object v) {
		Date d = toDate(v);
		return d == null ? null : new Timestamp(d.getTime());
	}

	/**
	 * 设置记录的列值，按记录数据的属性类型转换
	 */
	public static void set(Record r, String column, Object value) {
		Object val = value;
		try {
			DynaProperty p = r.getData().getDynaClass().getDynaProperty(column);
			if (p != null && val != null) {
				val = coerce(val, p.getType());
			}
		} catch (Exception ex) {
		}
		r.set(column, val);
	}

	static Object coerce(Object v, Class<?> type) {
		if (v == null || type == null || type.isInstance(v)) {
			return v;
		}
		if (type == String.class) {
			return toText(v);
		}
		if (type == Integer.class || type == int.class) {
			return toInteger(v);
		}
		if (type == Long.class || type == long.class) {
			Integer i = toInteger(v);
			return i == null ? null : Long.valueOf(i.longValue());
		}
		if (type == Double.class || type == double.class) {
			return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(v.toString());
		}
		if (type == BigDecimal.class) {
			return v instanceof Number ? new BigDecimal(String.valueOf(((Number) v).doubleValue())) : new BigDecimal(v.toString().trim());
		}
		if (type == Timestamp.class) {
			return toTimestamp(v);
		}
		if (type == java.sql.Date.class) {
			Date d = toDate(v);
			return d == null ? null : new java.sql.Date(d.getTime());
		}
		if (type == Date.class) {
			return toDate(v);
		}
		return v;
	}
}
