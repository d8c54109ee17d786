package com.ixsatec.platform.user;

import com.ixsatec.platform.model.base.ItemTable;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.runtime.TransactionContext;

import java.sql.PreparedStatement;

/**
 * 登记或取消“登录后须修改密码”（users.col_needchangeit）
 */
public class ChangeItChecker {

	/**
	 * 登记：用户下次登录时须修改密码
	 */
	public static void checkOne(String userId) {
		set(userId, 1);
	}

	/**
	 * 取消登记（用户已修改密码）
	 */
	public static void cancelOne(String userId) {
		set(userId, 0);
	}

	private static void set(String userId, int value) {
		PreparedStatement ps = null;
		try {
			ps = TransactionContext.getConnection().prepareStatement("UPDATE users SET col_needchangeit = ? WHERE id = ?");
			ps.setInt(1, value);
			ps.setString(2, userId);
			ps.executeUpdate();
		} catch (Exception ex) {
			throw new PersistenceException("修改用户出错", ex);
		} finally {
			ItemTable.close(ps);
		}
	}
}
