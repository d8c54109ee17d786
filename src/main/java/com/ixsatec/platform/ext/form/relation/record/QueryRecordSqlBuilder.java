package com.ixsatec.platform.ext.form.relation.record;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.pool.LatestForm;
import com.ixsatec.platform.ext.form.relation.manytomany.M2MUtils;
import com.ixsatec.platform.ext.form.relation.manytomany.ManyToManyOperator;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.QueryException;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Node;

/**
 * 记录查询SQL生成器：把记录查询语言（bq）翻译成对表单数据表 TAB&lt;tableId&gt; 的SQL。
 * 
 * bq示例：id(eq):5、name(eq):_&lt;base64&gt;&amp;&amp;age(gt):18、date(between):2009-5-1,2009-5-31、
 * tree(in):3,5,7、sel(checkbox_in):2、name(orderby):asc。值以“_”开头时为UTF-8文本的base64编码。
 * 引用字段的条件作用在被引用表单的记录上，嵌入字段（embed*field）和多对多字段（m2m-field）
 * 的条件作用在子记录上（EXISTS子查询），因此FROM中只有主表，其他过滤器可直接追加到WHERE上。
 * 条件值直接以转义后的字面量写入SQL，所以各参数列表通常为空。
 */
public class QueryRecordSqlBuilder {

	/** 选择全部列（导出用，引用字段取被引用记录的值） */
	public static final int SELECT_ALL = 0;

	/** 只选择ID */
	public static final int SELECT_ID = 1;

	/** 选择getSelectFields()中的字段 */
	public static final int SELECT_FIELDS = 2;

	private static final Pattern TEMP_TABLE = Pattern.compile("T_[A-Za-z0-9_]+");

	private static final Pattern SELECT_TEMP = Pattern.compile("(?i)\\s*SELECT\\s+V\\s+FROM\\s+(T_[A-Za-z0-9_]+)\\s*");

	private static final Set<String> NEGATIVE_OPS = new HashSet<String>();

	static {
		NEGATIVE_OPS.add("ne");
		NEGATIVE_OPS.add("noteq");
		NEGATIVE_OPS.add("neq");
		NEGATIVE_OPS.add("notin");
		NEGATIVE_OPS.add("notlike");
		NEGATIVE_OPS.add("notcontains");
		NEGATIVE_OPS.add("isnull");
		NEGATIVE_OPS.add("null");
		NEGATIVE_OPS.add("checkbox_notin");
	}

	private int selectType = SELECT_ID;

	private boolean keepPaging = true;

	private boolean usedInFormula = false;

	private List<String> selectFields = new ArrayList<String>();

	private List<Object> accessoryParameters = new ArrayList<Object>();

	private List<Object> whereParameters = new ArrayList<Object>();

	private List<Object> parameters = new ArrayList<Object>();

	private String select = "";

	private String from = "";

	private String where = "";

	private String orderBy = "";

	private String selectCountSql = "";

	private Form form;

	private String mainTable;

	private int aliasCounter = 0;

	/**
	 * 生成完整的查询SQL
	 * 
	 * @param inst
	 *            formId、bq、start、limit（-1为全部）、selector、mainRecordId+referenceFieldName
	 */
	public String build(URIInstance inst) {
		String formId = inst.getString("formId");
		form = Form.load(formId);
		if (form == null || form.getId() == null || form.getTableId() == null) {
			throw new QueryException("表单不存在：" + formId, null);
		}
		mainTable = form.getTableName();
		aliasCounter = 0;
		accessoryParameters.clear();
		whereParameters.clear();
		parameters.clear();

		List<RecordFilter> filters = parse(inst.getString("bq"));

		// WHERE
		List<String> conds = new ArrayList<String>();
		String bqWhere = buildFilterWhere(filters);
		if (bqWhere.length() > 0) {
			conds.add("(" + bqWhere + ")");
		}
		String selectorWhere = buildSelectorWhere(inst.getString("selector"));
		if (selectorWhere != null) {
			conds.add(selectorWhere);
		}
		String mainRecordWhere = buildMainRecordWhere(inst.getString("mainRecordId"), inst.getString("referenceFieldName"));
		if (mainRecordWhere != null) {
			conds.add(mainRecordWhere);
		}
		StringBuffer sb = new StringBuffer();
		for (String cond : conds) {
			sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(cond);
		}
		where = sb.toString();

		// SELECT / FROM
		select = buildSelect();
		from = " FROM " + mainTable;
		selectCountSql = "SELECT COUNT(*)" + from;

		// ORDER BY
		orderBy = buildOrderBy(filters);

		parameters.clear();
		parameters.addAll(accessoryParameters);
		parameters.addAll(whereParameters);

		String sql = select + from + where + orderBy;
		if (orderBy.length() == 0 && !usedInFormula) {
			// 分页需要确定的顺序
			sql += " ORDER BY " + mainTable + ".ID asc";
		}
		if (keepPaging) {
			int start = 0;
			int limit = -1;
			try {
				Integer s = inst.getInteger("start");
				if (s != null && s > 0) {
					start = s;
				}
				Integer l = inst.getInteger("limit");
				if (l != null) {
					limit = l;
				}
			} catch (Exception ex) {
			}
			sql = paging(sql, start, limit);
		}
		if (SystemConfig.getInstance().isDebug()) {
			System.out.println("QueryRecordSqlBuilder: " + sql);
		}
		return sql;
	}

	/**
	 * 解析bq为查询条件列表（缓存于LatestForm）
	 */
	public static List<RecordFilter> parse(String bq) {
		if (bq == null || bq.trim().length() == 0) {
			return new ArrayList<RecordFilter>();
		}
		List<RecordFilter> filters = LatestForm.getBq(bq);
		if (filters != null) {
			return filters;
		}
		try {
			String cleaned = clean(bq);
			if (cleaned.length() == 0) {
				filters = new ArrayList<RecordFilter>();
			} else {
				ANTLRStringStream input = new ANTLRStringStream(cleaned);
				QueryParserLexer lexer = new QueryParserLexer(input);
				CommonTokenStream tokens = new CommonTokenStream(lexer);
				QueryParserParser parser = new QueryParserParser(tokens);
				parser.bq();
				filters = new ArrayList<RecordFilter>();
				for (RecordFilter f : parser.getFilters()) {
					if (f != null && f.getFieldName() != null && f.getFilterType() != null) {
						filters.add(f);
					}
				}
			}
		} catch (Exception ex) {
			throw new QueryException("查询条件格式错误：" + bq, ex);
		}
		LatestForm.setBq(bq, filters);
		return filters;
	}

	/**
	 * 去掉没有字段名或格式不全的条件（例如默认排序字段为空时的“(orderby):”）
	 */
	private static String clean(String bq) {
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		String connector = null;
		while (pos <= bq.length()) {
			int next = nextConcat(bq, pos);
			String part = bq.substring(pos, next < 0 ? bq.length() : next);
			String p = part.trim();
			if (p.startsWith("!")) {
				p = p.substring(1).trim();
			}
			int lp = p.indexOf('(');
			int rp = p.indexOf(')');
			int colon = p.indexOf(':');
			if (lp > 0 && rp > lp + 1 && colon == rp + 1) {
				if (sb.length() > 0) {
					sb.append(connector == null ? "&&" : connector);
				}
				sb.append(part.trim());
			}
			if (next < 0) {
				break;
			}
			connector = bq.substring(next, next + 2);
			pos = next + 2;
		}
		return sb.toString();
	}

	private static int nextConcat(String s, int from) {
		int a = s.indexOf("&&", from);
		int o = s.indexOf("||", from);
		if (a < 0)
			return o;
		if (o < 0)
			return a;
		return Math.min(a, o);
	}

	// ---------------------------------------------------------------- WHERE

	private String buildFilterWhere(List<RecordFilter> filters) {
		StringBuffer sb = new StringBuffer();
		for (RecordFilter f : filters) {
			if (f.isOrderby()) {
				continue;
			}
			String cond = buildCondition(f);
			if (cond == null) {
				continue;
			}
			if (f.isNot()) {
				cond = "NOT (" + cond + ")";
			}
			if (sb.length() > 0) {
				sb.append(f.isOr() ? " OR " : " AND ");
			}
			sb.append(cond);
		}
		return sb.toString();
	}

	private String buildCondition(RecordFilter f) {
		String fieldName = stripPrefix(f.getFieldName());
		String op = f.getFilterType().toLowerCase();
		String value = decodeValue(f.getFieldValue());
		return condition(form, mainTable, fieldName, op, value, 0);
	}

	/**
	 * 生成某表单字段上的条件
	 * 
	 * @param owner
	 *            字段所属表单
	 * @param alias
	 *            所属表单数据表在SQL中的名字
	 */
	private String condition(Form owner, String alias, String fieldName, String op, String value, int depth) {
		if (depth > 5) {
			return "1=0";
		}
		// 系统字段
		if (TableConstants.isSystemField(fieldName)) {
			return columnCondition(owner, fieldName, alias + "." + fieldName.toUpperCase(), systemFieldType(fieldName), op, value);
		}
		String fieldType = owner.fieldType(fieldName);
		if (fieldType == null || fieldType.trim().length() == 0) {
			// 嵌入表单的字段 embedField*fieldName
			int star = fieldName.indexOf('*');
			if (star > 0) {
				return embedCondition(owner, alias, fieldName.substring(0, star), fieldName.substring(star + 1), op, value, depth);
			}
			// 多对多字段 m2mField-fieldName
			int dash = fieldName.indexOf('-');
			if (dash > 0) {
				return m2mCondition(owner, alias, fieldName.substring(0, dash), fieldName.substring(dash + 1), op, value, depth);
			}
			// 引用的ID：referenceField_id
			if (fieldName.toLowerCase().endsWith("_id")) {
				String refName = fieldName.substring(0, fieldName.length() - 3);
				if ("reference".equals(owner.fieldType(refName))) {
					String dependOn = dependOn(owner, refName);
					return columnCondition(owner, refName, alias + "." + owner.tableFieldName(dependOn), "id", op, value);
				}
			}
			throw new QueryException("查询条件中的字段不存在：" + fieldName, null);
		}
		if ("reference".equals(fieldType)) {
			return referenceCondition(owner, alias, fieldName, op, value, depth);
		}
		if ("embed".equals(fieldType) || "comment".equals(fieldType)) {
			return null;
		}
		return columnCondition(owner, fieldName, alias + "." + owner.tableFieldName(fieldName), fieldType, op, value);
	}

	private String referenceCondition(Form owner, String alias, String fieldName, String op, String value, int depth) {
		Form sform = Form.load(owner.fieldAttr(fieldName, "sourceFormId"));
		if (sform == null || sform.getId() == null) {
			return "1=0";
		}
		String sfieldName = owner.fieldAttr(fieldName, "sourceFieldName");
		String fk = alias + "." + owner.tableFieldName(dependOn(owner, fieldName));
		String ralias = nextAlias("R");
		String sub = "SELECT 1 FROM " + sform.getTableName() + " " + ralias + " WHERE " + ralias + ".ID=" + fk + " AND ";
		if (NEGATIVE_OPS.contains(op)) {
			String cond = condition(sform, ralias, sfieldName, positive(op), value, depth + 1);
			if (cond == null) {
				return null;
			}
			return "NOT EXISTS (" + sub + cond + ")";
		}
		String cond = condition(sform, ralias, sfieldName, op, value, depth + 1);
		if (cond == null) {
			return null;
		}
		return "EXISTS (" + sub + cond + ")";
	}

	private String embedCondition(Form owner, String alias, String embedFieldName, String fieldName, String op, String value, int depth) {
		Form sform = Form.load(owner.fieldAttr(embedFieldName, "sourceFormId"));
		if (sform == null || sform.getId() == null) {
			throw new QueryException("查询条件中的字段不存在：" + embedFieldName, null);
		}
		String fk = embedLinkColumn(owner, embedFieldName, sform);
		if (fk == null) {
			return "1=0";
		}
		String calias = nextAlias("C");
		String sub = "SELECT 1 FROM " + sform.getTableName() + " " + calias + " WHERE " + calias + "." + fk + "=" + alias + ".ID AND ";
		if (NEGATIVE_OPS.contains(op)) {
			String cond = condition(sform, calias, fieldName, positive(op), value, depth + 1);
			return cond == null ? null : "NOT EXISTS (" + sub + cond + ")";
		}
		String cond = condition(sform, calias, fieldName, op, value, depth + 1);
		return cond == null ? null : "EXISTS (" + sub + cond + ")";
	}

	private String m2mCondition(Form owner, String alias, String m2mFieldName, String fieldName, String op, String value, int depth) {
		Form sform = Form.load(owner.fieldAttr(m2mFieldName, "sourceFormId"));
		if (sform == null || sform.getId() == null) {
			throw new QueryException("查询条件中的字段不存在：" + m2mFieldName, null);
		}
		String rtable = ManyToManyOperator.relationTableName(owner.getTableId(), sform.getTableId());
		String malias = nextAlias("M");
		String salias = nextAlias("S");
		String sub = "SELECT 1 FROM " + rtable + " " + malias + ", " + sform.getTableName() + " " + salias + " WHERE " + malias + "."
				+ M2MUtils.getIDName(owner.getTableId()) + "=" + alias + ".ID AND " + malias + "." + M2MUtils.getIDName(sform.getTableId())
				+ "=" + salias + ".ID AND ";
		if (NEGATIVE_OPS.contains(op)) {
			String cond = condition(sform, salias, fieldName, positive(op), value, depth + 1);
			return cond == null ? null : "NOT EXISTS (" + sub + cond + ")";
		}
		String cond = condition(sform, salias, fieldName, op, value, depth + 1);
		return cond == null ? null : "EXISTS (" + sub + cond + ")";
	}

	/**
	 * 嵌入表单中指向主表单记录的外键列
	 */
	public static String embedLinkColumn(Form mainForm, String embedFieldName, Form sform) {
		String refName = mainForm.getRelatedReferenceFieldName(embedFieldName);
		if (refName == null || refName.trim().length() == 0) {
			Node relation = mainForm.selectSingleNode("/entry/content/form/relations/relation[@embedFieldName=\"" + embedFieldName + "\"]");
			if (relation != null && relation.getAttributes().getNamedItem("targetFieldName") != null) {
				refName = relation.getAttributes().getNamedItem("targetFieldName").getNodeValue();
			}
		}
		if (refName == null || refName.trim().length() == 0) {
			// 在子表单中找引用主表单的主引用字段
			for (String rf : sform.getReferenceFieldNames()) {
				if (mainForm.getId().equals(sform.fieldAttr(rf, "sourceFormId")) && rf.equals(dependOn(sform, rf))) {
					refName = rf;
					break;
				}
			}
		}
		if (refName == null || refName.trim().length() == 0) {
			return null;
		}
		return sform.tableFieldName(dependOn(sform, refName));
	}

	/**
	 * 引用字段所依附的主引用字段（保存被引用记录ID的列）
	 */
	public static String dependOn(Form form, String referenceFieldName) {
		String dependOn = form.fieldAttr(referenceFieldName, "dependOn");
		if (dependOn == null || dependOn.trim().length() == 0) {
			return referenceFieldName;
		}
		return dependOn;
	}

	private String columnCondition(Form owner, String fieldName, String column, String type, String op, String value) {
		if ("eq".equals(op) || "equal".equals(op) || "equals".equals(op)) {
			return eq(owner, fieldName, column, type, value);
		} else if (NEGATIVE_OPS.contains(op) && !"isnull".equals(op) && !"null".equals(op)) {
			String cond = columnCondition(owner, fieldName, column, type, positive(op), value);
			return "(" + column + " IS NULL OR NOT (" + cond + "))";
		} else if ("gt".equals(op) || "ge".equals(op) || "gte".equals(op) || "lt".equals(op) || "le".equals(op) || "lte".equals(op)) {
			return compare(owner, fieldName, column, type, op, value);
		} else if ("like".equals(op) || "contains".equals(op) || "contain".equals(op)) {
			if (!isText(type)) {
				return eq(owner, fieldName, column, type, value);
			}
			return column + " LIKE " + likeLiteral("%" + escapeLike(value) + "%") + " ESCAPE '\\'";
		} else if ("start".equals(op) || "startwith".equals(op) || "startswith".equals(op) || "begin".equals(op)) {
			if (!isText(type)) {
				return eq(owner, fieldName, column, type, value);
			}
			return column + " LIKE " + likeLiteral(escapeLike(value) + "%") + " ESCAPE '\\'";
		} else if ("end".equals(op) || "endwith".equals(op) || "endswith".equals(op)) {
			if (!isText(type)) {
				return eq(owner, fieldName, column, type, value);
			}
			return column + " LIKE " + likeLiteral("%" + escapeLike(value)) + " ESCAPE '\\'";
		} else if ("in".equals(op)) {
			return in(owner, fieldName, column, type, value);
		} else if ("between".equals(op) || "range".equals(op)) {
			return between(owner, fieldName, column, type, value);
		} else if ("isnull".equals(op) || "null".equals(op)) {
			if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
				return notNull(column, type);
			}
			return isNull(column, type);
		} else if ("isnotnull".equals(op) || "notnull".equals(op)) {
			if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
				return isNull(column, type);
			}
			return notNull(column, type);
		} else if ("checkbox_in".equals(op) || "checkbox".equals(op)) {
			return checkboxIn(owner, fieldName, column, value);
		} else if ("checkbox_all".equals(op)) {
			return checkboxAll(owner, fieldName, column, value);
		} else if ("subtree".equals(op) || "tree_in".equals(op) || "under".equals(op)) {
			return subtree(owner, fieldName, column, value);
		}
		throw new QueryException("不支持的查询条件：" + op, null);
	}

	private String eq(Form owner, String fieldName, String column, String type, String value) {
		if (value == null || value.length() == 0) {
			return isNull(column, type);
		}
		if ("datetime".equals(type) && value.trim().length() <= 10) {
			// 日期时间字段按日期比较：当天内
			Date d = parseDate(value);
			if (d == null) {
				return "1=0";
			}
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			c.add(Calendar.DATE, 1);
			return "(" + column + ">=" + timestampLiteral(d) + " AND " + column + "<" + timestampLiteral(c.getTime()) + ")";
		}
		String lit = literal(owner, fieldName, type, value);
		if (lit == null) {
			return "1=0";
		}
		return column + "=" + lit;
	}

	private String compare(Form owner, String fieldName, String column, String type, String op, String value) {
		String sop = "gt".equals(op) ? ">" : ("ge".equals(op) || "gte".equals(op)) ? ">=" : "lt".equals(op) ? "<" : "<=";
		if ("datetime".equals(type) && value != null && value.trim().length() <= 10) {
			Date d = parseDate(value);
			if (d == null) {
				return "1=0";
			}
			// 日期时间字段只给了日期：大于某天即次日0点之后
			if (">".equals(sop) || "<=".equals(sop)) {
				Calendar c = Calendar.getInstance();
				c.setTime(d);
				c.add(Calendar.DATE, 1);
				d = c.getTime();
				sop = ">".equals(sop) ? ">=" : "<";
			}
			return column + sop + timestampLiteral(d);
		}
		String lit = literal(owner, fieldName, type, value);
		if (lit == null) {
			return "1=0";
		}
		return column + sop + lit;
	}

	private String in(Form owner, String fieldName, String column, String type, String value) {
		if (value == null) {
			return "1=0";
		}
		java.util.regex.Matcher m = SELECT_TEMP.matcher(value);
		if (m.matches()) {
			String v = "V";
			if ("id".equals(type) || "dropdown_list".equals(type)) {
				v = "CAST(V AS INTEGER)";
			} else if ("number".equals(type)) {
				v = "CAST(V AS DECIMAL(31,10))";
			}
			return column + " IN (SELECT " + v + " FROM " + m.group(1) + ")";
		}
		StringBuffer sb = new StringBuffer();
		boolean hasNull = false;
		for (String part : value.split(",")) {
			String v = "text".equals(type) || "multiline_text".equals(type) ? part : part.trim();
			if (v.length() == 0) {
				hasNull = true;
				continue;
			}
			String lit = literal(owner, fieldName, type, v);
			if (lit == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(lit);
		}
		if (sb.length() == 0) {
			return hasNull ? isNull(column, type) : "1=0";
		}
		String cond = column + " IN (" + sb + ")";
		if (hasNull) {
			cond = "(" + cond + " OR " + isNull(column, type) + ")";
		}
		return cond;
	}

	private String between(Form owner, String fieldName, String column, String type, String value) {
		if (value == null) {
			return "1=0";
		}
		int index = value.indexOf(',');
		String low = index < 0 ? value : value.substring(0, index);
		String high = index < 0 ? "" : value.substring(index + 1);
		List<String> conds = new ArrayList<String>();
		if (low.trim().length() > 0) {
			conds.add(compare(owner, fieldName, column, type, "ge", low.trim()));
		}
		if (high.trim().length() > 0) {
			conds.add(compare(owner, fieldName, column, type, "le", high.trim()));
		}
		if (conds.size() == 0) {
			return "1=1";
		}
		return conds.size() == 1 ? conds.get(0) : "(" + conds.get(0) + " AND " + conds.get(1) + ")";
	}

	private String checkboxIn(Form owner, String fieldName, String column, String value) {
		List<String> ids = optionIds(owner, fieldName, value);
		if (ids.size() == 0) {
			return "1=0";
		}
		StringBuffer sb = new StringBuffer();
		for (String id : ids) {
			if (sb.length() > 0) {
				sb.append(" OR ");
			}
			sb.append(concat("','", column, "','") + " LIKE '%," + id + ",%'");
		}
		return "(" + sb + ")";
	}

	private String checkboxAll(Form owner, String fieldName, String column, String value) {
		List<String> ids = optionIds(owner, fieldName, value);
		if (ids.size() == 0) {
			return "1=0";
		}
		StringBuffer sb = new StringBuffer();
		for (String id : ids) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			sb.append(concat("','", column, "','") + " LIKE '%," + id + ",%'");
		}
		return "(" + sb + ")";
	}

	private List<String> optionIds(Form owner, String fieldName, String value) {
		List<String> ids = new ArrayList<String>();
		if (value == null) {
			return ids;
		}
		for (String part : value.split(",")) {
			String v = part.trim();
			if (v.length() == 0) {
				continue;
			}
			if (!v.matches("\\d+")) {
				Integer id = owner.dropdownOptionId(fieldName, v);
				if (id == null) {
					continue;
				}
				v = id.toString();
			}
			ids.add(v);
		}
		return ids;
	}

	private String subtree(Form owner, String fieldName, String column, String value) {
		String nodeId = treeNodeId(owner, fieldName, value);
		if (nodeId == null) {
			return "1=0";
		}
		String ids = nodeId + owner.getSubNodeString(fieldName, nodeId);
		return in(owner, fieldName, column, "tree", ids);
	}

	private static String isNull(String column, String type) {
		if (isText(type)) {
			return "(" + column + " IS NULL OR " + column + "='')";
		}
		if ("dropdown_list".equals(type)) {
			return "(" + column + " IS NULL OR " + column + "=0)";
		}
		return column + " IS NULL";
	}

	private static String notNull(String column, String type) {
		return "NOT " + isNull(column, type);
	}

	private static String positive(String op) {
		if ("ne".equals(op) || "noteq".equals(op) || "neq".equals(op)) {
			return "eq";
		} else if ("notin".equals(op)) {
			return "in";
		} else if ("notlike".equals(op) || "notcontains".equals(op)) {
			return "like";
		} else if ("checkbox_notin".equals(op)) {
			return "checkbox_in";
		} else if ("isnull".equals(op) || "null".equals(op)) {
			return "isnotnull";
		}
		return op;
	}

	private static boolean isText(String type) {
		return !("number".equals(type) || "id".equals(type) || "date".equals(type) || "datetime".equals(type) || "dropdown_list".equals(type));
	}

	private static String systemFieldType(String fieldName) {
		if ("id".equalsIgnoreCase(fieldName)) {
			return "id";
		}
		if (TableConstants.isSystemTimeField(fieldName)) {
			return "datetime";
		}
		return "text";
	}

	/**
	 * 按字段类型把值转成SQL字面量，值不合法时返回null
	 */
	private String literal(Form owner, String fieldName, String type, String value) {
		if (value == null) {
			return null;
		}
		if ("id".equals(type)) {
			String v = value.trim();
			return v.matches("-?\\d+") ? v : null;
		} else if ("number".equals(type)) {
			try {
				return new BigDecimal(value.trim()).toPlainString();
			} catch (Exception ex) {
				return null;
			}
		} else if ("dropdown_list".equals(type)) {
			String v = value.trim();
			if (v.matches("-?\\d+")) {
				return v;
			}
			Integer id = owner.dropdownOptionId(fieldName, v);
			return id == null ? null : id.toString();
		} else if ("date".equals(type)) {
			Date d = parseDate(value);
			return d == null ? null : dateLiteral(d);
		} else if ("datetime".equals(type)) {
			Date d = parseDate(value);
			return d == null ? null : timestampLiteral(d);
		} else if ("tree".equals(type)) {
			String nodeId = treeNodeId(owner, fieldName, value);
			return nodeId == null ? null : stringLiteral(nodeId);
		}
		return stringLiteral(value);
	}

	private static String treeNodeId(Form owner, String fieldName, String value) {
		String v = value == null ? "" : value.trim();
		if (v.matches("\\d+")) {
			return v;
		}
		if (v.length() == 0) {
			return null;
		}
		if (v.indexOf('/') > -1) {
			return owner.treeNodeId(fieldName, v);
		}
		return owner.treeNodeIdByNodeValue(fieldName, v);
	}

	// ---------------------------------------------------------------- 其他条件

	private String buildSelectorWhere(String selector) {
		if (selector == null || selector.trim().length() == 0) {
			return null;
		}
		selector = selector.trim();
		if (TEMP_TABLE.matcher(selector).matches()) {
			return mainTable + ".ID IN (SELECT ID FROM " + selector + ")";
		}
		// 逗号分隔的记录ID，第一项不是ID（notin表示排除这些记录）
		String[] parts = selector.split(",");
		StringBuffer sb = new StringBuffer();
		for (int i = 1; i < parts.length; i++) {
			String id = parts[i].trim();
			if (id.matches("\\d+")) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(id);
			}
		}
		boolean exclude = parts[0].trim().toLowerCase().startsWith("not") || parts[0].trim().toLowerCase().startsWith("ex");
		if (sb.length() == 0) {
			return exclude ? null : "1=0";
		}
		return mainTable + ".ID " + (exclude ? "NOT IN" : "IN") + " (" + sb + ")";
	}

	private String buildMainRecordWhere(String mainRecordId, String referenceFieldName) {
		if (mainRecordId == null || referenceFieldName == null || !mainRecordId.trim().matches("\\d+")) {
			return null;
		}
		if (!"reference".equals(form.fieldType(referenceFieldName))) {
			return null;
		}
		return mainTable + "." + form.tableFieldName(dependOn(form, referenceFieldName)) + "=" + mainRecordId.trim();
	}

	// ---------------------------------------------------------------- SELECT

	private String buildSelect() {
		if (selectType == SELECT_ALL) {
			StringBuffer sb = new StringBuffer();
			List<String> refNames = new ArrayList<String>();
			Set<String> aliases = new HashSet<String>();
			for (String fieldName : form.getFieldNames()) {
				if ("reference".equals(form.fieldType(fieldName))) {
					refNames.add(fieldName);
					aliases.add(form.tableFieldName(fieldName).toUpperCase());
				}
			}
			List<String> columns = columnNames(mainTable);
			if (columns != null) {
				for (String c : columns) {
					if (aliases.contains(c.toUpperCase())) {
						continue;
					}
					sb.append(sb.length() == 0 ? "" : ",").append(mainTable + "." + quote(c));
				}
			} else {
				sb.append(mainTable + ".*");
			}
			for (String fieldName : refNames) {
				String expr = valueExpression(form, mainTable, fieldName, 0);
				if (expr != null) {
					sb.append(",").append(expr + " AS " + form.tableFieldName(fieldName));
				}
			}
			return "SELECT " + sb;
		} else if (selectType == SELECT_FIELDS) {
			StringBuffer sb = new StringBuffer();
			for (String fieldName : selectFields) {
				String expr = null;
				if (TableConstants.isSystemField(fieldName)) {
					expr = mainTable + "." + fieldName.toUpperCase();
				} else if ("reference".equals(form.fieldType(fieldName))) {
					expr = valueExpression(form, mainTable, fieldName, 0);
					if (expr != null) {
						expr = expr + " AS " + form.tableFieldName(fieldName);
					}
				} else if (TableConstants.ATTACHMENT_PATH.equalsIgnoreCase(fieldName)) {
					expr = mainTable + "." + TableConstants.ATTACHMENT_PATH;
				} else {
					String fieldType = form.fieldType(fieldName);
					if ("embed".equals(fieldType) || "comment".equals(fieldType)) {
						continue;
					}
					expr = mainTable + "." + form.tableFieldName(fieldName);
				}
				if (expr != null) {
					sb.append(sb.length() == 0 ? "" : ",").append(expr);
				}
			}
			if (sb.length() == 0) {
				sb.append(mainTable + ".ID");
			}
			return "SELECT " + sb;
		}
		return "SELECT " + mainTable + ".ID";
	}

	/**
	 * 字段值的SQL表达式（引用字段为取被引用记录值的子查询）
	 */
	private String valueExpression(Form owner, String alias, String fieldName, int depth) {
		if (depth > 5) {
			return null;
		}
		if (TableConstants.isSystemField(fieldName)) {
			return alias + "." + fieldName.toUpperCase();
		}
		if (!"reference".equals(owner.fieldType(fieldName))) {
			return alias + "." + owner.tableFieldName(fieldName);
		}
		Form sform = Form.load(owner.fieldAttr(fieldName, "sourceFormId"));
		if (sform == null || sform.getId() == null) {
			return null;
		}
		String ralias = nextAlias("V");
		String inner = valueExpression(sform, ralias, owner.fieldAttr(fieldName, "sourceFieldName"), depth + 1);
		if (inner == null) {
			return null;
		}
		return "(SELECT " + inner + " FROM " + sform.getTableName() + " " + ralias + " WHERE " + ralias + ".ID=" + alias + "."
				+ owner.tableFieldName(dependOn(owner, fieldName)) + ")";
	}

	// ---------------------------------------------------------------- ORDER BY

	private String buildOrderBy(List<RecordFilter> filters) {
		StringBuffer sb = new StringBuffer();
		for (RecordFilter f : filters) {
			if (!f.isOrderby()) {
				continue;
			}
			String expr = orderExpression(stripPrefix(f.getFieldName()));
			if (expr == null) {
				continue;
			}
			sb.append(sb.length() == 0 ? "" : ", ").append(expr + " " + direction(decodeValue(f.getFieldValue())));
		}
		if (sb.length() == 0) {
			// 没有指定排序时使用表单的默认排序
			String defaultField = form.getDefaultOrderbyField();
			String expr = defaultField == null || defaultField.trim().length() == 0 ? null : orderExpression(defaultField);
			if (expr == null) {
				return "";
			}
			sb.append(expr + " " + direction(form.getDefaultOrderbyType()));
			if (!"ID".equals(expr)) {
				sb.append(", ID " + direction(form.getDefaultOrderbyType()));
			}
		}
		return " ORDER BY " + sb;
	}

	private String orderExpression(String fieldName) {
		try {
			if (TableConstants.isSystemField(fieldName)) {
				return fieldName.toUpperCase();
			}
			String fieldType = form.fieldType(fieldName);
			if (fieldType == null || fieldType.trim().length() == 0 || "embed".equals(fieldType) || "comment".equals(fieldType)) {
				return null;
			}
			if ("reference".equals(fieldType)) {
				return valueExpression(form, mainTable, fieldName, 0);
			}
			return form.tableFieldName(fieldName);
		} catch (Exception ex) {
			return null;
		}
	}

	private static String direction(String value) {
		if (value != null && value.trim().toLowerCase().startsWith("desc")) {
			return "desc";
		}
		return "asc";
	}

	// ---------------------------------------------------------------- 工具

	/**
	 * 数据表的列名（按表中的顺序），表不存在时返回null
	 */
	public static List<String> columnNames(String tableName) {
		Statement st = null;
		try {
			st = TransactionContext.getConnection().createStatement();
			ResultSet rs = st.executeQuery("SELECT * FROM " + tableName + " WHERE 1=0");
			ResultSetMetaData md = rs.getMetaData();
			List<String> columns = new ArrayList<String>();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				columns.add(md.getColumnName(i));
			}
			rs.close();
			return columns;
		} catch (Exception ex) {
			return null;
		} finally {
			try {
				if (st != null)
					st.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * 含特殊字符（如附件文本列 COL_X#TEXT）的列名需加引号
	 */
	private static String quote(String columnName) {
		if (columnName.matches("[A-Za-z0-9_]+")) {
			return columnName;
		}
		if ("MySql".equalsIgnoreCase(databaseType())) {
			return "`" + columnName + "`";
		}
		return "\"" + columnName + "\"";
	}

	private String nextAlias(String prefix) {
		return prefix + (++aliasCounter);
	}

	private static String stripPrefix(String fieldName) {
		String name = fieldName.trim();
		String lower = name.toLowerCase();
		if (lower.startsWith("and#")) {
			return name.substring(4);
		}
		if (lower.startsWith("or#")) {
			return name.substring(3);
		}
		return name;
	}

	/**
	 * 条件值：以“_”开头的为UTF-8文本的base64编码
	 */
	public static String decodeValue(String value) {
		if (value == null) {
			return "";
		}
		if (value.startsWith("_")) {
			try {
				String b64 = value.substring(1).trim().replace(' ', '+');
				return new String(Base64.decodeBase64(b64.getBytes("UTF-8")), "UTF-8");
			} catch (Exception ex) {
				return value.substring(1);
			}
		}
		return value;
	}

	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss",
			"yyyy/MM/dd HH:mm", "yyyy/MM/dd", "yyyyMMdd" };

	public static Date parseDate(String value) {
		if (value == null) {
			return null;
		}
		String v = value.trim();
		for (String p : DATE_PATTERNS) {
			SimpleDateFormat sdf = new SimpleDateFormat(p);
			sdf.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = sdf.parse(v, pos);
			if (d != null && pos.getIndex() == v.length()) {
				return d;
			}
		}
		return null;
	}

	private static String databaseType() {
		String type = SystemConfig.getInstance().getProperty("databaseType");
		return type == null ? "Derby" : type;
	}

	public static String stringLiteral(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	private static String likeLiteral(String pattern) {
		return stringLiteral(pattern);
	}

	private static String escapeLike(String value) {
		return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

	public static String dateLiteral(Date d) {
		String s = new SimpleDateFormat("yyyy-MM-dd").format(d);
		String type = databaseType();
		if ("Oracle".equals(type)) {
			return "TO_DATE('" + s + "','YYYY-MM-DD')";
		} else if ("MsSql".equals(type)) {
			return "CAST('" + s + "' AS DATETIME)";
		} else if ("MySql".equalsIgnoreCase(type)) {
			return "'" + s + "'";
		}
		return "DATE('" + s + "')";
	}

	public static String timestampLiteral(Date d) {
		String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
		String type = databaseType();
		if ("Oracle".equals(type)) {
			return "TO_DATE('" + s + "','YYYY-MM-DD HH24:MI:SS')";
		} else if ("MsSql".equals(type)) {
			return "CAST('" + s + "' AS DATETIME)";
		} else if ("MySql".equalsIgnoreCase(type)) {
			return "'" + s + "'";
		}
		return "TIMESTAMP('" + s + "')";
	}

	private static String concat(String a, String b, String c) {
		String type = databaseType();
		if ("MsSql".equals(type)) {
			return "(" + a + "+" + b + "+" + c + ")";
		} else if ("MySql".equalsIgnoreCase(type)) {
			return "CONCAT(" + a + "," + b + "," + c + ")";
		}
		return "(" + a + "||" + b + "||" + c + ")";
	}

	/**
	 * 按数据库类型为SQL加上分页
	 * 
	 * @param start
	 *            起始记录（从0开始）
	 * @param limit
	 *            记录数，小于0表示全部
	 */
	public static String paging(String sql, int start, int limit) {
		if (limit < 0 && start <= 0) {
			return sql;
		}
		String type = databaseType();
		if ("Oracle".equals(type)) {
			String inner = "SELECT PAGING_.*, ROWNUM RN_ FROM (" + sql + ") PAGING_";
			if (limit >= 0) {
				inner += " WHERE ROWNUM<=" + (start + limit);
			}
			return "SELECT * FROM (" + inner + ") WHERE RN_>" + start;
		} else if ("MySql".equalsIgnoreCase(type)) {
			return sql + " LIMIT " + start + "," + (limit < 0 ? Integer.MAX_VALUE : limit);
		} else if ("MsSql".equals(type)) {
			if (sql.toUpperCase().indexOf(" ORDER BY ") < 0) {
				sql += " ORDER BY ID";
			}
			return sql + " OFFSET " + start + " ROWS" + (limit < 0 ? "" : " FETCH NEXT " + limit + " ROWS ONLY");
		}
		return sql + " OFFSET " + start + " ROWS" + (limit < 0 ? "" : " FETCH NEXT " + limit + " ROWS ONLY");
	}

	// ---------------------------------------------------------------- 属性

	public void setSelectType(int selectType) {
		this.selectType = selectType;
	}

	public void setKeepPaging(boolean keepPaging) {
		this.keepPaging = keepPaging;
	}

	/**
	 * 用于公式查询（MFVLOOKUP等）：SQL以文本形式交给公式使用
	 */
	public void setUsedInFormula(boolean usedInFormula) {
		this.usedInFormula = usedInFormula;
	}

	public List<String> getSelectFields() {
		return selectFields;
	}

	public String getSelect() {
		return select;
	}

	public String getFrom() {
		return from;
	}

	public String getWhere() {
		return where;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public String getSelectCountSql() {
		return selectCountSql;
	}

	public List<Object> getAccessoryParameters() {
		return accessoryParameters;
	}

	public List<Object> getWhereParameters() {
		return whereParameters;
	}

	public List<Object> getParameters() {
		return parameters;
	}
}
