package com.ixsatec.platform.workspace;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.model.base.ItemTable;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * 删除空间及其中的一切：表单（及其记录表、附件）、表单的权限和过滤器、数据文件区、导航树、网站、工具、
 * 用户组和权限设置、空间成员、标签页设置、MFD授权，最后删除空间本身
 */
public class WorkspaceCleaner {

	public static void clean(String spaceId) {
		if (spaceId == null || spaceId.trim().length() == 0)
			return;
		//表单：由表单的持久化器删除（记录表、附件等），未删掉的直接删除
		for (String[] form : query("SELECT id, col_tableid FROM form WHERE col_workspaceid = ?", spaceId)) {
			try {
				Form f = new Form();
				f.setId(form[0]);
				f.getContext().delete(f);
			} catch (Exception ex) {
				if (SystemConfig.getInstance().isDebug())
					ex.printStackTrace();
			}
			if (!query("SELECT id FROM form WHERE id = ?", form[0]).isEmpty())
				dropForm(form[0], form[1]);
			quietly("DELETE FROM customfilter WHERE formid = ?", form[0]);
			quietly("DELETE FROM defaultcustomfilter WHERE formid = ?", form[0]);
			quietly("DELETE FROM itemacl WHERE col_itemid = ?", form[0]);
			quietly("DELETE FROM itemtypeacl WHERE col_itemparentid = ?", form[0]);
			quietly("DELETE FROM formserial WHERE formid = ?", form[0]);
			quietly("DELETE FROM triggerfieldref WHERE formid = ? OR triggerformid = ?", form[0], form[0]);
			quietly("DELETE FROM triggergroupref WHERE formid = ? OR triggerformid = ?", form[0], form[0]);
		}
		quietly("DELETE FROM formrelation WHERE spaceid = ?", spaceId);
		quietly("DELETE FROM storagearea WHERE col_workspaceid = ?", spaceId);
		quietly("DELETE FROM apptree WHERE col_workspaceid = ?", spaceId);
		quietly("DELETE FROM website WHERE col_workspaceid = ?", spaceId);
		quietly("DELETE FROM tool WHERE col_workspaceid = ?", spaceId);
		quietly("DELETE FROM mfdsig WHERE col_workspaceid = ?", spaceId);
		//权限
		execute("DELETE FROM itemacl WHERE col_authorityid IN (SELECT col_authid FROM authority WHERE col_workspaceid = ?)", spaceId);
		execute("DELETE FROM itemtypeacl WHERE col_authorityid IN (SELECT col_authid FROM authority WHERE col_workspaceid = ?)", spaceId);
		execute("DELETE FROM itemtypeacl WHERE col_itemparentid = ?", spaceId);
		execute("DELETE FROM authority WHERE col_workspaceid = ?", spaceId);
		execute("DELETE FROM spaceusers WHERE col_workspaceid = ?", spaceId);
		execute("DELETE FROM workspace WHERE id = ?", spaceId);
		//标签页设置
		SystemConfig config = SystemConfig.getInstance();
		String[] keys = { spaceId, spaceId + "_app", spaceId + "_website" };
		String dir = config.getConfigFilePath() == null ? null : new File(config.getConfigFilePath()).getParent();
		for (String key : keys) {
			if (config.getProperty(key) != null)
				config.setProperty(key, null);
			if (dir != null)
				new File(dir, key + ".dat").delete();
		}
		if (spaceId.equals(config.getProperty("mfdDefaultSpaceId")))
			config.setProperty("mfdDefaultSpaceId", null);
		if (!config.isDebug())
			config.save();
		Workspace.clearCache();
		Workspace.setDefaultWorkspaceId(null);
	}

	/**
	 * 直接删除表单及其记录表
	 */
	private static void dropForm(String formId, String tableId) {
		if (tableId != null) {
			Statement st = null;
			try {
				st = TransactionContext.getConnection().createStatement();
				st.executeUpdate("DROP TABLE " + TableConstants.tableName(tableId));
			} catch (Exception ex) {
				if (SystemConfig.getInstance().isDebug())
					ex.printStackTrace();
			} finally {
				try {
					if (st != null)
						st.close();
				} catch (Exception ex) {
				}
			}
		}
		execute("DELETE FROM form WHERE id = ?", formId);
	}

	private static List<String[]> query(String sql, String param) {
		List<String[]> rows = new ArrayList<String[]>();
		PreparedStatement ps = null;
		try {
			ps = TransactionContext.getConnection().prepareStatement(sql);
			ps.setString(1, param);
			ResultSet rs = ps.executeQuery();
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				String[] row = new String[n];
				for (int i = 0; i < n; i++)
					row[i] = rs.getString(i + 1);
				rows.add(row);
			}
			return rows;
		} catch (Exception ex) {
			throw new PersistenceException("删除空间出错", ex);
		} finally {
			ItemTable.close(ps);
		}
	}

	private static void execute(String sql, String... params) {
		PreparedStatement ps = null;
		try {
			ps = TransactionContext.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				ps.setString(i + 1, params[i]);
			ps.executeUpdate();
		} catch (Exception ex) {
			throw new PersistenceException("删除空间出错", ex);
		} finally {
			ItemTable.close(ps);
		}
	}

	/**
	 * 删除其他模块的数据（表可能不存在）
	 */
	private static void quietly(String sql, String... params) {
		try {
			execute(sql, params);
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug())
				ex.printStackTrace();
		}
	}
}
