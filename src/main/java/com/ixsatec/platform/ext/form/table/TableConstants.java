/*
 * Maps form definitions onto database tables: it turns table ids and form field names into table
 * and column names and back, sorts names into system, user, time and hidden fields, and maps form
 * field types to java.sql.Types codes, Chinese display labels and varchar sizes. The naming and
 * type helpers feed the SQL builders at the end. Both getInsertSql versions list columns through
 * tableFieldName, pick a quoted or bare ? placeholder per column from getSQLType, then drop the
 * trailing comma. getCheckUniqueSql writes the value straight into a count query. All members are
 * static; truncation reads the column-name limit from DatabaseModel, and varchar sizes read
 * databaseType from SystemConfig on every call.
 */
package com.ixsatec.platform.ext.form.table;

import com.ixsatec.platform.database.DatabaseModel;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.sql.Types;
import java.util.List;

public class TableConstants {
	public static final String TABLE_PREFIX = "TAB";
	/**
	 * Prepended by tableFieldName and foreignKeyName, and stripped again by formFieldName, so
	 * non-system columns can be told apart from system ones.
	 */
	public static final String COLUMN_PREFIX = "COL_";
	public static final String ID_NAME = "ID";
	public static final String HID_NAME = "HID";
	
	/**
	 * These seven system columns open every insert column list built by getInsertSql(Form,
	 * boolean), in the order declared here.
	 */
	public static final String UPDATED_NAME = "UPDATED";
	public static final String CREATED_NAME = "CREATED";
	public static final String UPDATOR_NAME = "UPDATORNAME";
	public static final String CREATOR_NAME = "CREATORNAME";
	public static final String UPDATOR_NUM = "UPDATORNUM";
	public static final String CREATOR_NUM = "CREATORNUM";
	public static final String ATTACHMENT_PATH = "ATTACHMENTPATH";
	/**
	 * Compared against the upper-cased field name, so a name ending in "#text" in any case counts
	 * as hidden.
	 */
	public static final String ATTACHMENT_TEXT_SUFFIX = "#TEXT";

	public static final String WEBPAGE_PREFIX="/magicflu/html/download";
	public static final String ATTACHMENT_PREFIX="/magicflu/html/form/attachments";
	
	/**
	 * Case-insensitive match against the seven system column names; null or blank names give
	 * false. HID and ATTACHMENTPATH are not in this set.
	 */
	public static boolean isSystemField(String fieldName) {
			if(fieldName == null||fieldName.trim().length()==0) return false;
			return fieldName.equalsIgnoreCase(ID_NAME)
					||fieldName.equalsIgnoreCase(CREATED_NAME)
					||fieldName.equalsIgnoreCase(UPDATED_NAME)
					||fieldName.equalsIgnoreCase(CREATOR_NAME)
					||fieldName.equalsIgnoreCase(UPDATOR_NAME)
					||fieldName.equalsIgnoreCase(CREATOR_NUM)
					||fieldName.equalsIgnoreCase(UPDATOR_NUM);
	}
	
	public static boolean isSystemUserField(String fieldName) {
		if(fieldName == null||fieldName.trim().length()==0) return false;		
		return fieldName.equalsIgnoreCase(CREATOR_NAME)||fieldName.equalsIgnoreCase(UPDATOR_NAME)
		||fieldName.equalsIgnoreCase(CREATOR_NUM)||fieldName.equalsIgnoreCase(UPDATOR_NUM);
	}
	
	public static boolean isSystemTimeField(String fieldName) {
		if(fieldName == null||fieldName.trim().length()==0) return false;		
		return fieldName.equalsIgnoreCase(UPDATED_NAME)||fieldName.equalsIgnoreCase(CREATED_NAME);
	}

	/**
	 * Plain concatenation, for example table id "12" gives "TAB12".
	 */
	public static String tableName(String tableId) {
		return TABLE_PREFIX+tableId;
	}
	
	/**
	 * Same truncation and prefixing as tableFieldName, but without the system-field shortcut, so
	 * "id" becomes "COL_ID" rather than "ID".
	 */
	public static String foreignKeyName(String fieldName) {
		// Worked example: with a maximum column name length of 30, maxlen is 30 - 4 - 3 - 13 = 10,
		// so "customeraddress" is cut to "customerad".
		int maxlen=DatabaseModel.getInstance().getMaxColumnNameLength()-COLUMN_PREFIX.length()-3-13;
		if(fieldName.length()>maxlen) {
			fieldName=fieldName.substring(0, maxlen);
		}
		String colName = COLUMN_PREFIX+fieldName.toUpperCase();
		return colName;
	}
	
	/**
	 * Only dropdown_list, date, datetime and number get non-VARCHAR codes; every other string,
	 * including null and unknown types, falls through to VARCHAR. The insert and uniqueness
	 * builders quote values whose code is VARCHAR or DATE.
	 */
	public static int getSQLType(String fieldType) {
		if("text".equals(fieldType)) {
			return Types.VARCHAR;
		} else if("url".equals(fieldType)) {
			return Types.VARCHAR;
		} else if("multiline_text".equals(fieldType)) {
			return Types.VARCHAR;
		} else if("date".equals(fieldType)){
			return Types.DATE;
		} else if("datetime".equals(fieldType)) {
			return Types.TIMESTAMP;
		} else if("number".equals(fieldType)) {
			return Types.NUMERIC;
		} else if("identity".equals(fieldType)) {
			return Types.VARCHAR;
		} else if("serial".equals(fieldType)) {
			return Types.VARCHAR;
		} else if("dropdown_list".equals(fieldType)) {
			return Types.INTEGER;
		} else if("checkbox".equals(fieldType)) {
			return Types.VARCHAR;
		} else if("html".equals(fieldType)) {
			return Types.VARCHAR;
		} else if("tree".equals(fieldType)) {
			return Types.VARCHAR;
		} else if("webpage".equals(fieldType)) {
			return Types.VARCHAR;
		} else if("webpage2".equals(fieldType)) {
			return Types.VARCHAR;
		} else {
			return Types.VARCHAR;
		}		
	}
	
	/**
	 * Like the one-argument version, but the "system" type picks a code from the field name. These
	 * are exact lowercase matches, so "ID" or "Created" fall back to VARCHAR.
	 */
	public static int getSQLType(String fieldType,String fieldName) {
		if("text".equals(fieldType)) {
			return Types.VARCHAR;
		} else if("url".equals(fieldType)) {
			return Types.VARCHAR;
		} else if("multiline_text".equals(fieldType)) {
			return Types.VARCHAR;
		} else if("date".equals(fieldType)){
			return Types.DATE;
		} else if("datetime".equals(fieldType)) {
			return Types.TIMESTAMP;
		} else if("number".equals(fieldType)) {
			return Types.NUMERIC;
		} else if("identity".equals(fieldType)) {
			return Types.VARCHAR;
		} else if("serial".equals(fieldType)) {
			return Types.VARCHAR;
		} else if("dropdown_list".equals(fieldType)) {
			return Types.INTEGER;
		} else if("checkbox".equals(fieldType)) {
			return Types.VARCHAR;
		} else if("html".equals(fieldType)) {
			return Types.VARCHAR;
		} else if("tree".equals(fieldType)) {
			return Types.VARCHAR;
		} else if("webpage".equals(fieldType)) {
			return Types.VARCHAR;
		} else if("webpage2".equals(fieldType)) {
			return Types.VARCHAR;
		} else if("system".equals(fieldType)) {
			if("id".equals(fieldName)) {
				return Types.INTEGER;
			}
			if("updated".equals(fieldName)||"created".equals(fieldName)) {
				return Types.TIMESTAMP;
			}
			return Types.VARCHAR;
		} else {
			return Types.VARCHAR;
		}		
	}
	
	/**
	 * Matches exact lowercase names; the trailing-underscore variants have labels of their own.
	 * Unknown names give an empty string, whereas systemFieldLabelByName gives null.
	 */
	public static String getSystemFieldChineseName(String fieldName){
		if("created".equals(fieldName)) {
			return "创建时间";
		} else if("updated".equals(fieldName)) {
			return "修改时间";
		} else if("creatorname".equals(fieldName)) {
			return "创建人";
		} else if("creatornum".equals(fieldName)) {
			return "创建人ID";
		} else if("updatorname".equals(fieldName)) {
			return "修改人";
		} else if("updatornum".equals(fieldName)) {
			return "修改人ID";
		} else if("id".equals(fieldName)) {
			return "序号";
		} else if("created_".equals(fieldName)) {
			return "添加时间";
		} else if("creatornum_".equals(fieldName)) {
			return "添加人ID";
		} else if("creatorname_".equals(fieldName)) {
			return "添加人";
		} else {
			return "";
		}
	}
	
	/**
	 * Unlike the isSystem* checks, this has no null guard, so callers must pass a non-null name.
	 */
	public static boolean isSystemHiddenField(String fieldName){
		return fieldName.equalsIgnoreCase(ATTACHMENT_PATH)||fieldName.toUpperCase().endsWith(ATTACHMENT_TEXT_SUFFIX);
	}
	
	/**
	 * Covers reference, embed, image and system, which getSQLType has no branch for. It has no
	 * label for html, so html and any unknown type give null.
	 */
	public static String getTypeChinseName(String fieldType) {
		if("text".equals(fieldType)) {
			return "文本";
		} else if("url".equals(fieldType)) {
			return "网址";
		} else if("multiline_text".equals(fieldType)) {
			return "多行文本";
		} else if("date".equals(fieldType)){
			return "日期";
		} else if("datetime".equals(fieldType)) {
			return "日期时间";
		} else if("number".equals(fieldType)) {
			return "数字";
		} else if("identity".equals(fieldType)) {
			return "编号";
		}
		else if("dropdown_list".equals(fieldType)) {
			return "下拉列表";
		} else if("checkbox".equals(fieldType)) {
			return "复选框";
		} else if("webpage".equals(fieldType)) {
			return "网页快照";
		} else if("webpage2".equals(fieldType)) {
			return "网页快照2";
		} else if("tree".equals(fieldType)) {
			return "树";
		} else if("system".equals(fieldType)) {
			return "系统字段";
		}
		else if("reference".equals(fieldType)) {
			return "引用";
		} else if("embed".equals(fieldType)) {
			return "嵌入字段";
		} else if("image".equals(fieldType)) {
			return "图片";
		} else if("serial".equals(fieldType)) {
			return "编码";
		} else {
			return null;
		}		
	}
	
	/**
	 * databaseType is compared exactly and case-sensitively; any other value, or no value, gives
	 * 8000.
	 */
	public static int getMaxVarcharSize() {
		if("Derby".equals(SystemConfig.getInstance().getProperty("databaseType"))) {
			return 32672;
		}
		if("Oracle".equals(SystemConfig.getInstance().getProperty("databaseType"))) {
			return 4000;
		}
		return 8000;
	}
	
	/**
	 * Only Derby gets a larger default; every other database gets 900.
	 */
	public static int getDefaultVarcharSize() {
		if("Derby".equals(SystemConfig.getInstance().getProperty("databaseType"))) {
			return 4096;
		}
		return 900;
	}
	
	/**
	 * Fixed limits for text fields that do not depend on databaseType.
	 */
	public static int getMaxVarcharSizeForTextField() {
		return 384;
	}
	
	public static int getDefaultVarcharSizeForTextField() {
		return 128;
	}
	
	/**
	 * Case-insensitive match against ten reserved table names.
	 */
	public static boolean isSystemTable(String tabName) {
		return "authority".equalsIgnoreCase(tabName)
			||"form".equalsIgnoreCase(tabName)
			||"tool".equalsIgnoreCase(tabName)
			||"storagearea".equalsIgnoreCase(tabName)
			||"workspace".equalsIgnoreCase(tabName)
			||"wpconfig".equalsIgnoreCase(tabName)
			||"receivedmessage".equalsIgnoreCase(tabName)
			||"mfmessage".equalsIgnoreCase(tabName)
			||"users".equalsIgnoreCase(tabName)
			||"apptree".equalsIgnoreCase(tabName);
	}
	
	/**
	 * System fields keep their own name upper-cased with no prefix, for example "created" gives
	 * "CREATED". Other names are truncated as in foreignKeyName and prefixed, for example "amount"
	 * gives "COL_AMOUNT".
	 */
	public static String tableFieldName(String fieldName) {
		if(isSystemField(fieldName)) {
			return fieldName.toUpperCase();
		}
		int maxlen=DatabaseModel.getInstance().getMaxColumnNameLength()-COLUMN_PREFIX.length()-3-13;
		if(fieldName.length()>maxlen) {
			fieldName=fieldName.substring(0, maxlen);
		}
		String colName = COLUMN_PREFIX+fieldName.toUpperCase();
		return colName;
	}
	
	/**
	 * Reverses tableFieldName, for example "COL_AMOUNT" gives "amount". The prefix check is
	 * case-sensitive, names without the prefix come back unchanged with their case kept, and
	 * truncated names cannot be restored to full length.
	 */
	public static String formFieldName(String fieldName) {
		if(isSystemField(fieldName)) return fieldName.toLowerCase();
		if(!fieldName.startsWith(COLUMN_PREFIX)) return fieldName;
		return fieldName.substring(COLUMN_PREFIX.length()).toLowerCase();
	}
	
	/**
	 * 生成插入语句，数据值位置用？占位
	 */
	public static String getInsertSql(Form form,boolean generateId) {
		// Placeholders are written in the same order as the columns, so the value list lines up
		// one-to-one with the column list.
		StringBuffer sb = new StringBuffer();
		sb.append("insert into "+TableConstants.tableName(form.getTableId())+"(");
		sb.append(TableConstants.ID_NAME+",");
		sb.append(TableConstants.UPDATED_NAME+",");
		sb.append(TableConstants.CREATED_NAME+",");
		sb.append(TableConstants.UPDATOR_NAME+",");
		sb.append(TableConstants.CREATOR_NAME+",");
		sb.append(TableConstants.UPDATOR_NUM+",");
		sb.append(TableConstants.CREATOR_NUM+",");
		// System fields in the form are skipped here because they were already written in the
		// fixed block above.
		List<String> fields = form.getFieldNames();
		for(int i=0;i<fields.size();i++) {
			if(!isSystemField(fields.get(i))) {
				sb.append(tableFieldName(fields.get(i)) +",");
			}
		}
		// Removes the trailing comma; at least the seven system columns were written, so there is
		// always one to remove.
		sb=sb.deleteCharAt(sb.length()-1);
		sb.append(") values(");
		
		// ID gets a bare placeholder, and the six other system columns get quoted '?'
		// placeholders.
		sb.append("?,");
		sb.append("'?',");
		sb.append("'?',");
		sb.append("'?',");
		sb.append("'?',");
		sb.append("'?',");
		sb.append("'?',");
		// For example, a "datetime" field maps to TIMESTAMP and gets a bare ?, while "date" maps
		// to DATE and gets '?'.
		for(int i=0;i<fields.size();i++) {
			if(!isSystemField(fields.get(i))) {
			    String fieldType = form.fieldType(fields.get(i));
			    int stype = TableConstants.getSQLType(fieldType);
			    if(stype==Types.VARCHAR||stype==Types.DATE) {
			    	sb.append("'?',");
			    } else {
			    	sb.append("?,");
			    }
			}
		}
		sb=sb.deleteCharAt(sb.length()-1);
		sb.append(")");
		
		return sb.toString();
	}
	
	/**
	 * Exact match on the Chinese labels that systemFieldLabelByName produces. A null result tells
	 * getInsertSql(Form, String[]) to treat the header as a form field label.
	 */
	public static String systemFieldNameByLabel(String label) {
		if(label.equals("序号")) {
			return TableConstants.ID_NAME;
		} else if(label.equals("修改时间")) {
			return TableConstants.UPDATED_NAME;
		} else if(label.equals("创建时间")) {
			return TableConstants.CREATED_NAME;
		} else if(label.equals("修改人")) {
			return TableConstants.UPDATOR_NAME;
		} else if(label.equals("创建人")) {
			return TableConstants.CREATOR_NAME;
		} else if(label.equals("修改人ID")) {
			return TableConstants.UPDATOR_NUM;
		} else if(label.equals("创建人ID")) {
			return TableConstants.CREATOR_NUM;
		} else {
			return null;
		}
	}
	
	/**
	 * Case-insensitive inverse of systemFieldNameByLabel; non-system names give null.
	 */
	public static String systemFieldLabelByName(String name) {
		if(name.equalsIgnoreCase(TableConstants.ID_NAME)) {
			return "序号";
		} else if(name.equalsIgnoreCase(TableConstants.UPDATED_NAME)) {
			return "修改时间";
		} else if(name.equalsIgnoreCase(TableConstants.CREATED_NAME)) {
			return "创建时间";
		} else if(name.equalsIgnoreCase(TableConstants.UPDATOR_NAME)) {
			return "修改人";
		} else if(name.equalsIgnoreCase(TableConstants.CREATOR_NAME)) {
			return "创建人";
		} else if(name.equalsIgnoreCase(TableConstants.UPDATOR_NUM)) {
			return "修改人ID";
		} else if(name.equalsIgnoreCase(TableConstants.CREATOR_NUM)) {
			return "创建人ID";
		} else {
			return null;
		}
	}
	
	/**
	 * Both time columns report "date", so getSQLType gives DATE and the insert builder quotes
	 * their placeholders.
	 */
	public static String systemFieldTypeByLabel(String label) {
		if(label.equals("序号")) {
			return "number";
		} else if(label.equals("修改时间")) {
			return "date";
		} else if(label.equals("创建时间")) {
			return "date";
		} else if(label.equals("修改人")) {
			return "text";
		} else if(label.equals("创建人")) {
			return "text";
		} else if(label.equals("修改人ID")) {
			return "text";
		} else if(label.equals("创建人ID")) {
			return "text";
		} else {
			return null;
		}
	}
	
	/**
	 * Builds the column list from spreadsheet-style header labels. ID is always the first column,
	 * and an ID header is skipped in both loops, so the column and placeholder counts stay equal.
	 */
	public static String getInsertSql(Form form,String[] header) {
		StringBuffer sb = new StringBuffer();
		sb.append("insert into "+TableConstants.tableName(form.getTableId())+"(");
		sb.append(TableConstants.ID_NAME+",");
		for(String head:header) {
			String fieldName=systemFieldNameByLabel(head);
			if(fieldName!=null) {
				if(!fieldName.equalsIgnoreCase("id"))
				sb.append(fieldName+",");
			} else {
				// Non-system labels are resolved to a form field name through the form, then
				// mapped to a column with tableFieldName.
				sb.append(tableFieldName(form.fieldNameByLabel(head))+ ",");
			}
		}
		// ID is always written, so a comma exists to remove even when header is empty.
		sb=sb.deleteCharAt(sb.length()-1);
		sb.append(") values(");
		
		sb.append("?,");
		for(String head:header) {
			if(head.equals("序号")) continue;
			// System labels take their type from systemFieldTypeByLabel; any other label takes the
			// type of the form field it resolves to.
			String fieldType = systemFieldTypeByLabel(head);
			if(fieldType==null)
				fieldType = form.fieldType(form.fieldNameByLabel(head));
		    int stype = TableConstants.getSQLType(fieldType);
		    if(stype==Types.VARCHAR||stype==Types.DATE) {
		    	sb.append("'?',");
		    } else {
		    	sb.append("?,");
		    }
		}
		sb=sb.deleteCharAt(sb.length()-1);
		sb.append(")");
		
		return sb.toString();
	}
	
	/**
	 * Builds a count query over the form's table. "where 1=1" lets the condition be appended with
	 * " and". The column comes from the form's own tableFieldName.
	 */
	public static String getCheckUniqueSql(Form form,String fieldName,String fieldValue) {
		StringBuffer sb = new StringBuffer();
		String csql = "select count(*) from "+TableConstants.tableName(form.getTableId())
				+" where 1=1";
		csql+= " and "+form.tableFieldName(fieldName);
		String fieldType = form.fieldType(fieldName);
	    int stype = TableConstants.getSQLType(fieldType);
	    if(stype==Types.VARCHAR||stype==Types.DATE) {
	    	// Single quotes are doubled, for example O'Brien becomes 'O''Brien'. A null value
	    	// turns into the text null inside the quotes.
	    	String escapedValue = fieldValue == null ? null : fieldValue.replace("'", "''");
	    	csql+="='"+escapedValue+"'";
	    } else {
	    	// The value is parsed as a BigDecimal after trimming, so " 1e3 " is written as 1000,
	    	// and text that is not numeric throws NumberFormatException.
	    	String numericValue = fieldValue == null ? null : new java.math.BigDecimal(fieldValue.trim()).toPlainString();
	    	csql+="="+numericValue+"";	    	
	    }
		return csql;
	}
	
}
