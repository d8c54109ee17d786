package com.ixsatec.platform.ext.form.trigger.context;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.table.TableConstants;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Node;

/**
 * 过滤条件（filter 元素）：若干过滤项，用 and/or 与括号组合
 * 
 * <pre>
 * &lt;filter&gt;
 *     &lt;item label="条件1" fieldName="product" type="EQ"&gt;产品&lt;/item&gt;
 *     &lt;item label="条件2" fieldName="amount" type="GT" concat="or" leftBracket="(" rightBracket=")"&gt;&lt;value&gt;0&lt;/value&gt;&lt;/item&gt;
 * &lt;/filter&gt;
 * </pre>
 * 同 FilterFormulaEval 的格式：取值公式为元素文字（或 formula 属性、formula 子元素），filter 的 type="and|or" 为缺省的组合方式；
 * 另外可用 value 子元素给出多个取值（IN、NOTIN），用 concat、leftBracket、rightBracket 逐项组合。
 * 取值顺序：按过滤项的先后，每个取值公式一个值（见 FilterItem.getValueCount）。
 */
public class Filter {

	private List<FilterItem> filterItems = new ArrayList<FilterItem>();

	private String where = "";

	private String orderBy = "";

	public List<FilterItem> getFilterItems() {
		return filterItems;
	}

	/**
	 * 条件语句模板（不含 WHERE），没有条件时为空串
	 */
	public String getWhere() {
		return where;
	}

	/**
	 * 排序（不含 ORDER BY），没有时为空串
	 */
	public String getOrderBy() {
		return orderBy;
	}

	public FilterItem getItem(String label) {
		for (FilterItem fi : filterItems) {
			if (fi.getLabel().equals(label)) {
				return fi;
			}
		}
		return null;
	}

	public int getValueCount() {
		int count = 0;
		for (FilterItem fi : filterItems) {
			count += fi.getValueCount();
		}
		return count;
	}

	/**
	 * 解析 filter 元素，字段属于 form
	 */
	public static Filter parse(Node filterNode, Form form) {
		Filter filter = new Filter();
		if (filterNode == null) {
			return filter;
		}
		boolean or = "or".equalsIgnoreCase(XmlNodes.attr(filterNode, "type").trim());
		int i = 0;
		for (Node itemNode : XmlNodes.children(filterNode, "item")) {
			i++;
			FilterItem fi = new FilterItem();
			String label = XmlNodes.attr(itemNode, "label").trim();
			fi.setLabel(label.length() == 0 ? String.valueOf(i) : label);
			String type = XmlNodes.attr(itemNode, "type");
			if (type.trim().length() == 0) {
				type = XmlNodes.attr(itemNode, "operator");
			}
			fi.setFilterType(normalizeType(type));
			String concat = XmlNodes.attr(itemNode, "concat").trim();
			fi.setConcat(concat.length() == 0 ? (or ? "or" : "and") : ("or".equalsIgnoreCase(concat) ? "or" : "and"));
			fi.setLeftBracket(bracketCount(XmlNodes.attr(itemNode, "leftBracket"), '('));
			fi.setRightBracket(bracketCount(XmlNodes.attr(itemNode, "rightBracket"), ')'));
			fi.setValueList(valueFormulas(itemNode));
			String fieldName = XmlNodes.attr(itemNode, "fieldName").trim();
			if (fieldName.length() == 0) {
				fieldName = XmlNodes.attr(itemNode, "name").trim();
			}
			fi.setFieldName(fieldName);
			if (fieldName.length() > 0 && form != null && form.getId() != null) {
				fi.setFullColumnName(columnExpression(form, fieldName, fi));
			} else {
				fi.setFieldType("");
				fi.setJdbcType(Types.VARCHAR);
				fi.setFullColumnName("");
			}
			filter.filterItems.add(fi);
		}
		filter.build();
		return filter;
	}

	/**
	 * 过滤项的取值公式：value 子元素（可有多个），或 formula 属性、formula 子元素、元素文字（一个）
	 */
	public static List<String> valueFormulas(Node itemNode) {
		List<String> values = new ArrayList<String>();
		List<Node> valueNodes = XmlNodes.children(itemNode, "value");
		if (valueNodes.size() > 0) {
			for (Node v : valueNodes) {
				values.add(XmlNodes.text(v));
			}
			return values;
		}
		String formula = XmlNodes.attr(itemNode, "formula").trim();
		if (formula.length() == 0) {
			formula = XmlNodes.childText(itemNode, "formula");
		}
		if (formula.length() == 0 && XmlNodes.children(itemNode, null).isEmpty()) {
			formula = XmlNodes.text(itemNode);
		}
		if (formula.length() > 0) {
			values.add(formula);
		}
		return values;
	}

	public static String normalizeType(String type) {
		String t = type == null ? "" : type.trim().toUpperCase();
		if ("=".equals(t) || "EQUAL".equals(t)) {
			return "EQ";
		} else if ("<>".equals(t) || "!=".equals(t) || "NE".equals(t) || "NOTEQUAL".equals(t)) {
			return "NOTEQ";
		} else if (">".equals(t)) {
			return "GT";
		} else if (">=".equals(t)) {
			return "GE";
		} else if ("<".equals(t)) {
			return "LT";
		} else if ("<=".equals(t)) {
			return "LE";
		} else if (t.length() == 0) {
			return "EQ";
		}
		return t;
	}

	private static int bracketCount(String value, char c) {
		String v = value == null ? "" : value.trim();
		if (v.length() == 0) {
			return 0;
		}
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException ex) {
		}
		int count = 0;
		for (int i = 0; i < v.length(); i++) {
			if (v.charAt(i) == c) {
				count++;
			}
		}
		return count;
	}

	/**
	 * 字段在查询语句中的列表达式；引用字段取源表单的列
	 */
	public static String columnExpression(Form form, String fieldName, FilterItem fi) {
		if (TableConstants.isSystemField(fieldName)) {
			fi.setFieldType("system");
			fi.setJdbcType(TableConstants.getSQLType("system", fieldName.toLowerCase()));
			return form.getTableName() + "." + fieldName.toUpperCase();
		}
		String fieldType = form.fieldType(fieldName);
		fi.setFieldType(fieldType == null ? "" : fieldType);
		if ("reference".equals(fieldType)) {
			String sformId = form.fieldAttr(fieldName, "sourceFormId");
			String sfieldName = form.fieldAttr(fieldName, "sourceFieldName");
			String dependOn = form.fieldAttr(fieldName, "dependOn");
			if (dependOn == null || dependOn.trim().length() == 0) {
				dependOn = fieldName;
			}
			Form sform = Form.load(sformId);
			fi.setReferenceField(true);
			fi.setSourceFormId(sformId);
			fi.setSourceFieldName(sfieldName);
			fi.setJdbcType(TableConstants.getSQLType(form.fieldAttr(fieldName, "sourceFieldType"), sfieldName));
			return "(SELECT R." + sform.tableFieldName(sfieldName) + " FROM " + sform.getTableName() + " R WHERE R.ID="
					+ form.getTableName() + "." + form.tableFieldName(dependOn) + ")";
		}
		fi.setJdbcType(TableConstants.getSQLType(fieldType, fieldName));
		return form.getTableName() + "." + form.tableFieldName(fieldName);
	}

	static boolean isTextType(FilterItem fi) {
		int t = fi.getJdbcType();
		return t == Types.VARCHAR || t == Types.CHAR || t == Types.LONGVARCHAR || t == Types.CLOB;
	}

	private void build() {
		StringBuffer sb = new StringBuffer();
		StringBuffer ob = new StringBuffer();
		boolean first = true;
		for (FilterItem fi : filterItems) {
			String col = fi.getFullColumnName();
			String type = fi.getFilterType();
			if (fi.isOrder()) {
				if (col.length() > 0) {
					if (ob.length() > 0) {
						ob.append(", ");
					}
					ob.append(col).append("ASC".equals(type) ? " ASC" : " DESC");
				}
				fi.setExpr("");
				continue;
			}
			String expr;
			if ("BOOL".equals(type)) {
				expr = "_" + fi.getLabel();
			} else if (col.length() == 0) {
				expr = "1=1";
			} else if ("EQ".equals(type)) {
				expr = col + " = ?";
			} else if ("NOTEQ".equals(type)) {
				expr = "(" + col + " <> ? OR " + col + " IS NULL)";
			} else if ("GT".equals(type)) {
				expr = col + " > ?";
			} else if ("GE".equals(type)) {
				expr = col + " >= ?";
			} else if ("LT".equals(type)) {
				expr = col + " < ?";
			} else if ("LE".equals(type)) {
				expr = col + " <= ?";
			} else if ("LIKE".equals(type) || "STARTWITH".equals(type) || "ENDWITH".equals(type)) {
				expr = col + " LIKE ?";
			} else if ("ISNULL".equals(type)) {
				expr = isTextType(fi) ? "(" + col + " IS NULL OR " + col + " = '')" : col + " IS NULL";
			} else if ("ISNOTNULL".equals(type)) {
				expr = isTextType(fi) ? "(" + col + " IS NOT NULL AND " + col + " <> '')" : col + " IS NOT NULL";
			} else if ("IN".equals(type)) {
				expr = col + " IN (_" + col + ")";
			} else if ("NOTIN".equals(type)) {
				expr = col + " NOT IN (_" + col + ")";
			} else {
				expr = col + " = ?";
			}
			fi.setExpr(expr);
			if (!first) {
				sb.append("or".equals(fi.getConcat()) ? " OR " : " AND ");
			}
			first = false;
			for (int i = 0; i < fi.getLeftBracket(); i++) {
				sb.append("(");
			}
			sb.append(expr);
			for (int i = 0; i < fi.getRightBracket(); i++) {
				sb.append(")");
			}
		}
		where = sb.toString();
		orderBy = ob.toString();
	}

	/**
	 * 把取值代入查询语句：值为空时该项按 SQL 的空值语义处理（等于空值不成立），
	 * 得到的参数中没有 NullType
	 */
	public SelectObject bind(String sql, List<Object> params) {
		StringBuffer sb = new StringBuffer(sql);
		List<Object> newParams = new ArrayList<Object>();
		int pos = sql.indexOf(" WHERE ");
		if (pos < 0) {
			pos = 0;
		}
		int index = 0;
		for (FilterItem fi : filterItems) {
			String type = fi.getFilterType();
			int count = fi.getValueCount();
			if (fi.isOrder() || count == 0 && !"IN".equals(type) && !"NOTIN".equals(type)) {
				continue;
			}
			String expr = fi.getExpr();
			int at = sb.indexOf(expr, pos);
			if (at < 0) {
				index += count;
				continue;
			}
			String col = fi.getFullColumnName();
			String replacement = expr;
			if ("BOOL".equals(type)) {
				Object val = value(params, index++);
				replacement = truth(val) ? "1=1" : "1=2";
			} else if ("IN".equals(type) || "NOTIN".equals(type)) {
				List<Object> inlist = new ArrayList<Object>();
				List<String> subSqls = new ArrayList<String>();
				List<Object> subParams = new ArrayList<Object>();
				for (int i = 0; i < count; i++) {
					Object val = value(params, index++);
					if (val == null) {
						continue;
					}
					String sval = val.toString();
					if (sval.startsWith("$V(") && sval.endsWith(")$")) {
						sval = sval.substring(3, sval.length() - 2);
						if (sval.length() > 0) {
							for (String iv : sval.split(",")) {
								if (!inlist.contains(iv)) {
									inlist.add(iv);
								}
							}
						}
					} else if (sval.startsWith("$Q(") && sval.endsWith(")$")) {
						sval = sval.substring(3, sval.length() - 2);
						String[] parts = sval.split(":");
						if (parts[0].trim().length() == 0) {
							continue;
						}
						subSqls.add(parts[0]);
						if (parts.length > 1) {
							for (String spart : parts[1].split(",")) {
								if (spart.length() == 0) {
									continue;
								}
								try {
									String subParam = new String(Base64.decodeBase64(spart.getBytes("UTF-8")), "UTF-8");
									subParams.add("MF_BLANK".equals(subParam) ? "" : subParam);
								} catch (Exception ex) {
								}
							}
						}
					} else if (!inlist.contains(val)) {
						inlist.add(val);
					}
				}
				boolean in = "IN".equals(type);
				StringBuffer part = new StringBuffer();
				if (inlist.size() > 0) {
					part.append(col).append(in ? " IN (" : " NOT IN (");
					for (int i = 0; i < inlist.size(); i++) {
						part.append(i > 0 ? ",?" : "?");
					}
					part.append(")");
					newParams.addAll(inlist);
				}
				for (String subSql : subSqls) {
					if (part.length() > 0) {
						part.append(in ? " OR " : " AND ");
					}
					part.append(col).append(in ? " IN (" : " NOT IN (").append(subSql).append(")");
				}
				newParams.addAll(subParams);
				if (part.length() == 0) {
					replacement = in ? "1=2" : "1=1";
				} else {
					replacement = "(" + part + ")";
				}
			} else {
				Object val = value(params, index++);
				if (val == null) {
					replacement = "NOTEQ".equals(type) ? col + " IS NOT NULL" : "1=2";
				} else {
					if ("LIKE".equals(type)) {
						val = "%" + val + "%";
					} else if ("STARTWITH".equals(type)) {
						val = val + "%";
					} else if ("ENDWITH".equals(type)) {
						val = "%" + val;
					} else if ("checkbox".equals(fi.getFieldType())) {
						String str = val.toString();
						if (str.startsWith("$V(") && str.endsWith(")$")) {
							val = str.substring(3, str.length() - 2);
						}
					}
					newParams.add(val);
				}
			}
			sb.replace(at, at + expr.length(), replacement);
			pos = at + replacement.length();
		}
		SelectObject so = new SelectObject();
		so.setSql(sb.toString());
		so.setSelect(sb.toString());
		so.setParams(newParams);
		so.setOrderby(orderBy);
		return so;
	}

	private static Object value(List<Object> params, int index) {
		if (params == null || index >= params.size()) {
			return null;
		}
		Object val = params.get(index);
		if (val instanceof NullType) {
			return null;
		}
		return val;
	}

	/**
	 * 条件公式结果的真假
	 */
	public static boolean truth(Object val) {
		if (val == null) {
			return false;
		}
		if (val instanceof Boolean) {
			return (Boolean) val;
		}
		if (val instanceof Number) {
			return ((Number) val).doubleValue() != 0;
		}
		String s = val.toString().trim();
		return s.length() > 0 && !"false".equalsIgnoreCase(s) && !"0".equals(s);
	}
}
