package com.ixsatec.platform.ext.form.relation;

import com.ixsatec.platform.ext.form.Form;

/**
 * 表单相关的小工具
 */
public class FormUtil {

	/**
	 * 由数据表ID得到表单ID，找不到时返回null
	 */
	public static String tableIdToFormId(String tableId) {
		if (tableId == null || tableId.trim().length() == 0) {
			return null;
		}
		Form form = Form.loadByTableId(tableId.trim());
		return form == null ? null : form.getId();
	}
}
