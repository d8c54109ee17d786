package com.ixsatec.platform.ext.form.content;

import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.runtime.TransactionContext;

import java.io.StringReader;
import java.sql.PreparedStatement;

/**
 * 使用MsSql、Oracle数据库时，表单内容同时写入表form的col_content列
 */
public class SaveToMsSqlServer {

	public static void save(FormContent cv) {
		if (cv == null || cv.getFormId() == null || cv.getContent() == null) {
			return;
		}
		try {
			PreparedStatement ps = TransactionContext.getConnection().prepareStatement("UPDATE form SET col_content=? WHERE id=?");
			ps.setCharacterStream(1, new StringReader(cv.getContent()), cv.getContent().length());
			ps.setString(2, cv.getFormId());
			ps.executeUpdate();
			ps.close();
		} catch (Exception ex) {
			throw new PersistenceException("保存表单内容时出错", ex);
		}
	}
}
