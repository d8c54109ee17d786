/*
 * Persistence exception for foreign-key violations whose message is rewritten into a Chinese
 * sentence naming the referencing form and field. getMessage parses the cause's message with one
 * of two patterns, chosen by the databaseType setting: Derby uses p and every other type uses p1.
 * The captured table number is mapped to a form id, the form is loaded, and the column is resolved
 * to a field label. Without a cause message, or when nothing matches, the original text is
 * returned.
 */
package com.ixsatec.platform.ext.form.relation.record;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.relation.FormUtil;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForeignKeyConstraintException extends PersistenceException {

	/**
	 * Case-insensitive; for "x TAB12 y TAB34_COL_NAME2_FK z" the groups are 12, 34 and COL_NAME2.
	 */
	public static final Pattern p = Pattern.compile(
			".*TAB(\\d+).*TAB(\\d+)_(COL_[A-Z]+\\d*)_FK.*", Pattern.UNICODE_CASE
					| Pattern.CASE_INSENSITIVE);

	/**
	 * Captures only the referencing table number and column, e.g. "TAB34_COL_NAME2_FK" gives 34
	 * and COL_NAME2.
	 */
	public static final Pattern p1 = Pattern.compile(
			".*TAB(\\d+)_(COL_[A-Z]+\\d*)_FK.*", Pattern.UNICODE_CASE
					| Pattern.CASE_INSENSITIVE);

	public ForeignKeyConstraintException(String message, Exception ex) {
		super(message, ex);
	}

	public ForeignKeyConstraintException(Throwable ex) {
		// The cause is cast to Exception, so a Throwable that is not an Exception raises
		// ClassCastException here.
		super(null, (Exception) ex);
	}

	public ForeignKeyConstraintException(String message) {
		super(message);
	}

	public String getMessage() {
		if (this.getCause() == null || this.getCause().getMessage() == null)
			return super.getMessage();
		String message = this.getCause().getMessage();
		// "DERBY:delete on table 'mag1502pdxcr51eg
		// 2306276d1-03265bc' caused a violation of foreign key constraint
		// 'mag1502pdxcr51eg 2306276d6-03261f29' for key (25). The statement has
		// been rolled back."
		// "ORACLE:ORA-02292: 违反完整约束条件 (POS.MAG1502PDXCR66TIEEB24YSN7_HMZS_FK)已找到子记录ssssssss"
		if ("Derby".equals(SystemConfig.getInstance()
				.getProperty("databaseType"))) {
			Matcher m = p.matcher(message);
			String rtableId = null;
			String tableId = null;
			String columnName = null;
			// Each find overwrites the groups, so the last match is the one used.
			while (m.find()) {
				rtableId = m.group(1);
				tableId = m.group(2);
				columnName = m.group(3);
			}
			// When nothing matches, the driver's own message is returned unchanged.
			if (tableId == null)
				return message;
			// 获取表单。
			String rformId = FormUtil.tableIdToFormId(rtableId);
			String formId = FormUtil.tableIdToFormId(tableId);
			Form.load(rformId);
			Form form = Form.load(formId);
			// The column name is mapped back to the form's field name and then to its label
			// attribute.
			String fieldLabel = form.fieldAttr(form.formFieldName(columnName),
					"label");
			message = "记录被表单\"" + form.getLabel() + "\"的字段\"" + fieldLabel + "\"引用，不能删除";
		} else {
			Matcher m = p1.matcher(message);
			String tableId = null;
			String columnName = null;
			while (m.find()) {
				tableId = m.group(1);
				columnName = m.group(2);
			}
			if (tableId == null)
				return message;
			String formId = FormUtil.tableIdToFormId(tableId);
			Form form = Form.load(formId);
			String fieldName = form.formFieldName(columnName);
			String label = form.fieldAttr(fieldName, "label");
			message = "记录被表单\"" + form.getLabel() + "\"的字段\"" + label + "\"引用，不能删除";
		}

		return message;

	}

}
