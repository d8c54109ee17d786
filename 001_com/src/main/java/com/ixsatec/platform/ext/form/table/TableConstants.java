/*
 * Maps form field names and types onto the database table that stores form records, and builds SQL
 * text for that table. A table's name is its table ID prefixed with TAB. A user field's column is
 * COL_ plus the upper-cased field name, while the seven system columns (ID, the two times, and the
 * user names and numbers) keep their bare names, so tableFieldName and formFieldName both rely on
 * isSystemField to choose the form. getSQLType decides whether each value slot in the generated
 * insert and uniqueness SQL is written quoted or bare. The Chinese label helpers resolve a row of
 * header labels to system columns before falling back to the Form's own label lookup.
 */
package com.ixsatec.platform.ext.form.table;

import com.ixsatec.platform.ext.form.Form;

import java.sql.Types;
import java.util.List;

/**
 * 表格操作基础数据类
 */
public class TableConstants {
	// 表名和列名前缀
	public static final String TABLE_PREFIX = "TAB";
	/**
	 * COL_ is four characters long, and formFieldName drops exactly that many leading characters
	 * from a column name.
	 */
	public static final String COLUMN_PREFIX = "COL_";

	// 系统字段名称
	public static final String ID_NAME = "ID";
	/**
	 * The same seven system columns appear in isSystemField, in the first getInsertSql and in each
	 * of the three label helpers.
	 */
	public static final String UPDATED_NAME = "UPDATED";
	public static final String CREATED_NAME = "CREATED";
	public static final String UPDATOR_NAME = "UPDATORNAME";
	public static final String CREATOR_NAME = "CREATORNAME";
	public static final String UPDATOR_NUM = "UPDATORNUM";
	public static final String CREATOR_NUM = "CREATORNUM";

	// 隐藏的系统字段，仅用于保存内部数据
	public static final String ATTACHMENT_PATH = "ATTACHMENTPATH";

	// 网页快照数据文件
	public static final String WEBPAGE_PREFIX = "/magicflu/html/download";
	public static final String ATTACHMENT_PREFIX = "/magicflu/html/form/attachments";

	// 判断是否为系统字段
	public static boolean isSystemField(String fieldName) {
		// Null counts as not a system field, but tableFieldName and formFieldName go on to call a
		// method on the name anyway.
		if (fieldName == null) {
			return false;
		}
		// The comparison ignores case, so "id" and "Id" both match; ATTACHMENTPATH is not in this
		// set.
		if (fieldName.equalsIgnoreCase(ID_NAME)
				|| fieldName.equalsIgnoreCase(CREATED_NAME)
				|| fieldName.equalsIgnoreCase(UPDATED_NAME)
				|| fieldName.equalsIgnoreCase(CREATOR_NAME)
				|| fieldName.equalsIgnoreCase(UPDATOR_NAME)
				|| fieldName.equalsIgnoreCase(CREATOR_NUM)
				|| fieldName.equalsIgnoreCase(UPDATOR_NUM)) {
			return true;
		}
		return false;
	}

	/**
	 * Covers only the four columns holding a user's name or number.
	 */
	public static boolean isSystemUserField(String fieldName) {
		if (fieldName == null) {
			return false;
		}
		if (fieldName.equalsIgnoreCase(CREATOR_NAME)
				|| fieldName.equalsIgnoreCase(UPDATOR_NAME)
				|| fieldName.equalsIgnoreCase(CREATOR_NUM)
				|| fieldName.equalsIgnoreCase(UPDATOR_NUM)) {
			return true;
		}
		return false;
	}

	/**
	 * Covers only the creation and update time columns.
	 */
	public static boolean isSystemTimeField(String fieldName) {
		if (fieldName == null) {
			return false;
		}
		if (fieldName.equalsIgnoreCase(CREATED_NAME)
				|| fieldName.equalsIgnoreCase(UPDATED_NAME)) {
			return true;
		}
		return false;
	}

	// 根据表ID生成真实表名
	public static String tableName(String tableId) {
		// The table ID is used verbatim with no separator, e.g. "42" becomes "TAB42".
		return TABLE_PREFIX + tableId;
	}

	// 根据表字段类型生成数据库字段类型
	public static int getSQLType(String fieldType) {
		// Only number (NUMERIC), dropdown_list (INTEGER) and date (DATE) map to something other
		// than VARCHAR; null and unknown names also end at VARCHAR. Callers quote both VARCHAR and
		// DATE slots.
		if ("text".equals(fieldType)) {
			return Types.VARCHAR;
		}
		if ("url".equals(fieldType)) {
			return Types.VARCHAR;
		}
		if ("multiline_text".equals(fieldType)) {
			return Types.VARCHAR;
		}
		if ("date".equals(fieldType)) {
			return Types.DATE;
		}
		if ("number".equals(fieldType)) {
			return Types.NUMERIC;
		}
		if ("identity".equals(fieldType)) {
			return Types.VARCHAR;
		}
		if ("dropdown_list".equals(fieldType)) {
			return Types.INTEGER;
		}
		if ("webpage".equals(fieldType)) {
			return Types.VARCHAR;
		}
		if ("webpage2".equals(fieldType)) {
			return Types.VARCHAR;
		}
		return Types.VARCHAR;
	}

	/*得到类型对应的中文名*/
	public static String getTypeChinseName(String fieldType){
		if("text".equals(fieldType)){
			return "文本";
		}
		if("url".equals(fieldType)){
			return "网址";
		}
		if("multiline_text".equals(fieldType)){
			return "多行文本";
		}
		if("date".equals(fieldType)){
			return "日期";
		}
		if("number".equals(fieldType)){
			return "数字";
		}
		if("identity".equals(fieldType)){
			return "编号";
		}
		if("dropdown_list".equals(fieldType)){
			return "下拉列表";
		}
		if("webpage".equals(fieldType)){
			return "网页快照";
		}
		if("webpage2".equals(fieldType)){
			return "网页快照2";
		}
		if("tree".equals(fieldType)){
			return "树";
		}
		if("system".equals(fieldType)){
			return "系统";
		}
		// tree and system have labels here but no case in getSQLType, so they map to VARCHAR
		// there.
		return null;
	}
	
	// 判断是否为系统表
	public static boolean isSystemTable(String tabName) {
		// A null name gives false, because equalsIgnoreCase(null) returns false.
		if ("form".equalsIgnoreCase(tabName)
				|| "tool".equalsIgnoreCase(tabName)
				|| "storagearea".equalsIgnoreCase(tabName)
				|| "workspace".equalsIgnoreCase(tabName)
				|| "wpconfig".equalsIgnoreCase(tabName)) {
			return true;
		}
		return false;
	}

	// 根据字段名称得到表字段名称
	public static String tableFieldName(String fieldName) {
		// "title" becomes "COL_TITLE" and "created" becomes "CREATED"; a null name passes the
		// check as false and then fails at toUpperCase.
		if (isSystemField(fieldName)) {
			return fieldName.toUpperCase();
		} else {
			String colName = COLUMN_PREFIX + fieldName.toUpperCase();
			return colName;
		}
	}

	// 根据表字段名称得到表单字段名称
	public static String formFieldName(String fieldName) {
		if (isSystemField(fieldName)) {
			return fieldName.toLowerCase();
		} else {
			// "COL_TITLE" becomes "title"; the first four characters are dropped whatever they
			// are, so the input must already carry the prefix.
			return fieldName.substring(COLUMN_PREFIX.length()).toLowerCase();
		}
	}
	
	// 判断字段是否为隐藏的系统字段
	public static boolean isSystemHiddenField(String fieldName) {
		// Unlike isSystemField, a null name throws here. Because ATTACHMENTPATH is not a system
		// field, tableFieldName would prefix it.
		return fieldName.equalsIgnoreCase(ATTACHMENT_PATH);
	}

	// 根据表单字段生成插入语句
	public static String getInsertSql(Form form, boolean generateId) {
		StringBuffer sb = new StringBuffer();
		// The ID column and the six other system columns always come first, so the list always has
		// a trailing comma for the removal below to take off.
		sb.append("insert into " + tableName(form.getTableId()) + "(");
		sb.append(ID_NAME + ",");
		sb.append(UPDATED_NAME + ",");
		sb.append(CREATED_NAME + ",");
		sb.append(UPDATOR_NAME + ",");
		sb.append(CREATOR_NAME + ",");
		sb.append(UPDATOR_NUM + ",");
		sb.append(CREATOR_NUM + ",");
		List<String> fields = form.getFieldNames();
		for (int i = 0; i < fields.size(); i++) {
			if (!isSystemField(fields.get(i))) {
				sb.append(tableFieldName(fields.get(i)) + ",");
			}
		}
		sb = sb.deleteCharAt(sb.length() - 1);
		sb.append(") values(");
		// The ID slot is bare and the six system slots are quoted; they line up one-to-one with
		// the columns listed above.
		sb.append("?,");
		sb.append("'?',");
		sb.append("'?',");
		sb.append("'?',");
		sb.append("'?',");
		sb.append("'?',");
		sb.append("'?',");
		for (int i = 0; i < fields.size(); i++) {
			if (!isSystemField(fields.get(i))) {
				// Uses the same filter and order as the column loop so that slots match columns; a
				// number field gives ? and a text field gives '?'.
				String fieldType = form.fieldType(fields.get(i));
				int stype = getSQLType(fieldType);
				if (stype == Types.VARCHAR || stype == Types.DATE) {
					sb.append("'?',");
				} else {
					sb.append("?,");
				}
			}
		}
		sb = sb.deleteCharAt(sb.length() - 1);
		sb.append(")");
		return sb.toString();
	}
	
	/**
	 * Labels must match exactly, case included; a null label throws.
	 */
	public static String systemFieldNameByLabel(String label){
		if(label.equals("序号"))
			return ID_NAME;
		if(label.equals("修改时间"))
			return UPDATED_NAME;
		if(label.equals("创建时间"))
			return CREATED_NAME;
		if(label.equals("修改人"))
			return UPDATOR_NAME;
		if(label.equals("创建人"))
			return CREATOR_NAME;
		if(label.equals("修改人ID"))
			return UPDATOR_NUM;
		if(label.equals("创建人ID"))
			return CREATOR_NUM;
		return null;
	}
	
	/**
	 * The inverse of systemFieldNameByLabel, but it compares names ignoring case.
	 */
	public static String systemFieldLabelByName(String name){
		if(name.equalsIgnoreCase(ID_NAME))
			return "序号";
		if(name.equalsIgnoreCase(UPDATED_NAME))
			return "修改时间";
		if(name.equalsIgnoreCase(CREATED_NAME))
			return "创建时间";
		if(name.equalsIgnoreCase(UPDATOR_NAME))
			return "修改人";
		if(name.equalsIgnoreCase(CREATOR_NAME))
			return "创建人";
		if(name.equalsIgnoreCase(UPDATOR_NUM))
			return "修改人ID";
		if(name.equalsIgnoreCase(CREATOR_NUM))
			return "创建人ID";
		return null;
	}
	
	/**
	 * 序号 gives number, which getSQLType turns into a bare NUMERIC slot.
	 */
	public static String systemFieldTypeByLabel(String label){
		if(label.equals("序号"))
			return "number";
		if(label.equals("修改时间"))
			return "date";
		if(label.equals("创建时间"))
			return "date";
		if(label.equals("修改人"))
			return "text";
		if(label.equals("创建人"))
			return "text";
		if(label.equals("修改人ID"))
			return "text";
		if(label.equals("创建人ID"))
			return "text";
		return null;
	}

	// 根据表头标签生成插入语句
	public static String getInsertSql(Form form, String[] header) {
		StringBuffer sb = new StringBuffer();
		sb.append("insert into " + tableName(form.getTableId()) + "(");
		// ID is always the first column, even when the header has no 序号.
		sb.append(ID_NAME + ",");
		for (String head : header) {
			String fieldName = systemFieldNameByLabel(head);
			if(fieldName != null){
				// The 序号 label maps to ID, which is already listed, so it is skipped here.
				if(!fieldName.equalsIgnoreCase(ID_NAME))
					sb.append(fieldName + ",");
			}else{
				// Any other label is resolved to a field name through the form, and that name then
				// gets the COL_ prefix.
				sb.append(tableFieldName(form.fieldNameByLabel(head)) + ",");
			}
		}
		sb = sb.deleteCharAt(sb.length() - 1);
		sb.append(") values(");
		sb.append("?,");
		for (String head : header) {
			// Skips the same label the column loop skipped, keeping the number of slots equal to
			// the number of columns.
			if(head.equals("序号"))
				continue;
			String fieldType = systemFieldTypeByLabel(head);
			if(fieldType == null)
				fieldType = form.fieldType(form.fieldNameByLabel(head));
			int stype = getSQLType(fieldType);
			if (stype == Types.VARCHAR || stype == Types.DATE) {
				sb.append("'?',");
			} else {
				sb.append("?,");
			}
		}
		// E.g. a header of {"创建人", a text field's label} gives (ID,CREATORNAME,COL_...)
		// values(?,'?','?').
		sb = sb.deleteCharAt(sb.length() - 1);
		sb.append(")");
		return sb.toString();
	}

	// 返回检测唯一性的sql语句
	public static String getCheckUniqueSql(Form form, String fieldName,
			String fieldValue) { // 这里的fieldName为指定字段的系统域名
		StringBuffer sb = new StringBuffer();

		// "where 1=1" lets each condition be appended starting with "and".
		String csql = "select count(*) from " + tableName(form.getTableId())
				+ " where 1=1";
		csql += " and " + tableFieldName(fieldName);
		String fieldType = form.fieldType(fieldName); // 得到指定字段的类型用于判断插入的字符是否需要引号等操作
		int stype = getSQLType(fieldType);
		if (stype == Types.VARCHAR || stype == Types.DATE) {
			// 转义单引号，防止拼接出错
			String escaped = fieldValue == null ? null : fieldValue.replace("'", "''");
			csql += "='" + escaped + "'";
		} else {
			// The value is re-parsed as a BigDecimal, so " 12.50 " becomes 12.50 and text that is
			// not a number throws NumberFormatException. toPlainString avoids exponent forms such
			// as 1E+3.
			csql += "=" + (fieldValue == null ? null : new java.math.BigDecimal(fieldValue.trim()).toPlainString());
		}

		return csql;
	}
}
