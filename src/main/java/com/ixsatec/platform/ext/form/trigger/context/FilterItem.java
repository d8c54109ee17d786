package com.ixsatec.platform.ext.form.trigger.context;

import java.util.ArrayList;
import java.util.List;

/**
 * 过滤条件中的一项：字段、比较方式和取值公式
 * 
 * <pre>
 * &lt;item label="条件1" fieldName="product" type="EQ" concat="and" leftBracket="(" rightBracket=")"&gt;产品&lt;/item&gt;
 * </pre>
 * type：EQ NOTEQ GT GE LT LE LIKE STARTWITH ENDWITH IN NOTIN ISNULL ISNOTNULL BOOL ASC DESC
 */
public class FilterItem {

	public static final String[] TYPES = { "EQ", "NOTEQ", "GT", "GE", "LT", "LE", "LIKE", "STARTWITH", "ENDWITH", "IN", "NOTIN", "ISNULL", "ISNOTNULL", "BOOL", "ASC", "DESC" };

	private String label;

	private String filterType;

	private String fieldName;

	private String fieldType;

	private int jdbcType;

	private List<String> valueList = new ArrayList<String>();

	private boolean referenceField = false;

	private String sourceFormId;

	private String sourceFieldName;

	private String fullColumnName;

	private String expr;

	private String concat = "and";

	private int leftBracket = 0;

	private int rightBracket = 0;

	public static boolean isValidType(String type) {
		for (String t : TYPES) {
			if (t.equals(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 该项取值公式的个数（ASC、DESC、ISNULL、ISNOTNULL 不取值，BOOL 与比较运算取一个值，IN 与 NOTIN 取全部值）
	 */
	public int getValueCount() {
		if ("ASC".equals(filterType) || "DESC".equals(filterType) || "ISNULL".equals(filterType) || "ISNOTNULL".equals(filterType)) {
			return 0;
		}
		if ("IN".equals(filterType) || "NOTIN".equals(filterType)) {
			return valueList.size();
		}
		return 1;
	}

	public boolean isOrder() {
		return "ASC".equals(filterType) || "DESC".equals(filterType);
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public int getJdbcType() {
		return jdbcType;
	}

	public void setJdbcType(int jdbcType) {
		this.jdbcType = jdbcType;
	}

	public List<String> getValueList() {
		return valueList;
	}

	public void setValueList(List<String> valueList) {
		this.valueList = valueList;
	}

	public boolean isReferenceField() {
		return referenceField;
	}

	public void setReferenceField(boolean referenceField) {
		this.referenceField = referenceField;
	}

	public String getSourceFormId() {
		return sourceFormId;
	}

	public void setSourceFormId(String sourceFormId) {
		this.sourceFormId = sourceFormId;
	}

	public String getSourceFieldName() {
		return sourceFieldName;
	}

	public void setSourceFieldName(String sourceFieldName) {
		this.sourceFieldName = sourceFieldName;
	}

	public String getFullColumnName() {
		return fullColumnName;
	}

	public void setFullColumnName(String fullColumnName) {
		this.fullColumnName = fullColumnName;
	}

	public String getExpr() {
		return expr;
	}

	public void setExpr(String expr) {
		this.expr = expr;
	}

	public String getConcat() {
		return concat;
	}

	public void setConcat(String concat) {
		this.concat = concat;
	}

	public int getLeftBracket() {
		return leftBracket;
	}

	public void setLeftBracket(int leftBracket) {
		this.leftBracket = leftBracket;
	}

	public int getRightBracket() {
		return rightBracket;
	}

	public void setRightBracket(int rightBracket) {
		this.rightBracket = rightBracket;
	}
}
