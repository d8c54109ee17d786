package com.ixsatec.platform.ext.form.relation;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.table.TableConstants;

/**
 * 判断字段是否“真正”唯一：字段值保存在本表单中且定义为唯一（引用字段的值依附于其他表单，不算），
 * 导入时可按这样的字段更新全部匹配的记录。
 */
public class RealUniqueChecker {

	public boolean check(String formId, String fieldName) {
		if (fieldName == null || fieldName.trim().length() == 0) {
			return false;
		}
		if (TableConstants.ID_NAME.equalsIgnoreCase(fieldName)) {
			return true;
		}
		Form form = Form.load(formId);
		if (form == null || form.getId() == null) {
			return false;
		}
		String fieldType = form.fieldType(fieldName);
		if (fieldType == null || fieldType.length() == 0 || "reference".equals(fieldType) || "embed".equals(fieldType)) {
			return false;
		}
		return "true".equals(form.fieldAttr(fieldName, "unique"));
	}
}
