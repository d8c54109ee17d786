package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 复选框字段处理：导入后把复选框字段的值规整为按选项ID升序、不重复、以逗号分隔的形式
 */
public class CheckboxDataProcessor {

	/**
	 * @param formId 表单ID
	 * @param idsFile 导入成功的记录ID文件，每行一个ID
	 */
	public static void bulkProcessForImport(String formId, String idsFile) {
		Form form = Form.load(formId);
		List<String> fieldNames = form.fieldNamesByType("checkbox");
		if (fieldNames.isEmpty() || idsFile == null) {
			return;
		}
		BufferedReader br = null;
		Connection con = TransactionContext.getConnection();
		PreparedStatement select = null;
		PreparedStatement update = null;
		try {
			StringBuilder cols = new StringBuilder();
			StringBuilder sets = new StringBuilder();
			for (String fieldName : fieldNames) {
				String col = form.tableFieldName(fieldName);
				cols.append(cols.length() == 0 ? "" : ", ").append(col);
				sets.append(sets.length() == 0 ? "" : ", ").append(col).append(" = ?");
			}
			select = con.prepareStatement("SELECT " + cols + " FROM " + form.getTableName() + " WHERE ID = ?");
			update = con.prepareStatement("UPDATE " + form.getTableName() + " SET " + sets + " WHERE ID = ?");
			br = new BufferedReader(new InputStreamReader(new FileInputStream(idsFile), "UTF-8"));
			String line;
			int counter = 0;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0) {
					continue;
				}
				int id;
				try {
					id = Integer.parseInt(line);
				} catch (Exception ex) {
					continue;
				}
				select.setInt(1, id);
				ResultSet rs = select.executeQuery();
				if (!rs.next()) {
					rs.close();
					continue;
				}
				boolean changed = false;
				List<String> values = new ArrayList<String>();
				for (int i = 0; i < fieldNames.size(); i++) {
					String value = rs.getString(i + 1);
					String normalized = normalize(value);
					values.add(normalized);
					if (normalized == null ? value != null : !normalized.equals(value)) {
						changed = true;
					}
				}
				rs.close();
				if (!changed) {
					continue;
				}
				for (int i = 0; i < values.size(); i++) {
					update.setString(i + 1, values.get(i));
				}
				update.setInt(values.size() + 1, id);
				update.executeUpdate();
				if (++counter % 1000 == 0 && !con.getAutoCommit()) {
					con.commit();
				}
			}
			if (!con.getAutoCommit()) {
				con.commit();
			}
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
		} finally {
			CloseHelper.closeReader(br);
			try {
				if (select != null) {
					select.close();
				}
				if (update != null) {
					update.close();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * 规整一个复选框的值：去掉空项和重复项，数字选项按大小排序
	 */
	public static String normalize(String value) {
		if (value == null) {
			return null;
		}
		String v = value.trim();
		boolean isV = v.startsWith("$V(") && v.endsWith(")$");
		if (isV) {
			v = v.substring(3, v.length() - 2);
		}
		List<Integer> ids = new ArrayList<Integer>();
		for (String part : v.split(",")) {
			String p = part.trim();
			if (p.length() == 0) {
				continue;
			}
			try {
				Integer id = Integer.valueOf(p);
				if (!ids.contains(id)) {
					ids.add(id);
				}
			} catch (NumberFormatException ex) {
				// 不是选项ID的值保持原样
				return value;
			}
		}
		Collections.sort(ids);
		StringBuilder sb = new StringBuilder();
		for (Integer id : ids) {
			sb.append(sb.length() == 0 ? "" : ",").append(id);
		}
		if (sb.length() == 0) {
			return null;
		}
		return isV ? "$V(" + sb + ")$" : sb.toString();
	}
}
