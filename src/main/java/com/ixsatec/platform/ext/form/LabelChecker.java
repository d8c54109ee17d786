package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.model.base.ItemTable;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.model.exception.ValidationException;
import com.ixsatec.platform.runtime.TransactionContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * 表单标识检查：去掉查询条件中不能使用的字符，与空间中已有表单重名时在后面加上序号
 */
public class LabelChecker {

	public static final int MAX_LENGTH = 128;

	public static void checkFormLabel(Form form) {
		String label = form.getLabel();
		if (label == null || label.trim().length() == 0) {
			label = form.evaluateXpath("/entry/content/form/@label").str();
		}
		if (label == null || label.trim().length() == 0) {
			throw new ValidationException("表单标识不能为空");
		}
		// 标识会用在查询条件中，逗号、竖线和括号需要去掉
		label = label.trim().replaceAll("[,|\\(|\\)]", "");
		if (label.length() == 0) {
			throw new ValidationException("表单标识不能只包含逗号、竖线或括号");
		}
		if (label.length() > MAX_LENGTH) {
			label = label.substring(0, MAX_LENGTH);
		}
		String target = label;
		int counter = 1;
		while (exists(target, form.getSpaceId(), form.getId())) {
			target = label + (counter++);
		}
		form.setLabel(target);
	}

	/**
	 * 空间中是否已有同名的其他表单
	 */
	public static boolean exists(String label, String spaceId, String excludeFormId) {
		PreparedStatement ps = null;
		try {
			StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM form WHERE col_label = ?");
			if (spaceId != null) {
				sql.append(" AND col_workspaceid = ?");
			}
			if (excludeFormId != null) {
				sql.append(" AND id <> ?");
			}
			ps = TransactionContext.getConnection().prepareStatement(sql.toString());
			int i = 1;
			ps.setString(i++, label);
			if (spaceId != null) {
				ps.setString(i++, spaceId);
			}
			if (excludeFormId != null) {
				ps.setString(i++, excludeFormId);
			}
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1) > 0;
		} catch (Exception ex) {
			throw new PersistenceException("检查表单标识出错", ex);
		} finally {
			ItemTable.close(ps);
		}
	}
}
