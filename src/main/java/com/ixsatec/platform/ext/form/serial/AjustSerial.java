package com.ixsatec.platform.ext.form.serial;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.runtime.TransactionContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 调整文本流水号（报表操作“调整流水号”）：
 * 按记录ID顺序为选中记录的文本流水号字段重新编号，使同一前缀的流水号连续，
 * 最后把各前缀的计数调整为记录中实际使用的最大值。
 * 文本流水号字段的值为“前缀 + 定长数字”，数字位数为表单文本流水号的位数。
 */
public class AjustSerial {

	// 本线程调整过的前缀：formId -> 前缀
	private static final ThreadLocal<Map<String, Set<String>>> ajustedKeys = new ThreadLocal<Map<String, Set<String>>>() {
		protected Map<String, Set<String>> initialValue() {
			return new HashMap<String, Set<String>>();
		}
	};

	/**
	 * 各前缀的起始值：未选中记录中该前缀已用的最大流水号
	 */
	public static Map<String, Integer> getInitialValues(Form form, List<Integer> sortedRecordIds) {
		Map<String, Integer> values = new HashMap<String, Integer>();
		List<String> fields = form.getTextSerialFiels();
		if (fields.size() == 0) {
			return values;
		}
		int digits = digits(form);
		Set<Integer> selected = new HashSet<Integer>(sortedRecordIds);
		Map<String, Integer> used = new HashMap<String, Integer>();
		try {
			StringBuffer sql = new StringBuffer("SELECT ID");
			for (String fieldName : fields) {
				sql.append(",").append(form.tableFieldName(fieldName));
			}
			sql.append(" FROM ").append(form.getTableName());
			PreparedStatement ps = TransactionContext.getConnection().prepareStatement(sql.toString());
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				boolean isSelected = selected.contains(rs.getInt(1));
				for (int i = 0; i < fields.size(); i++) {
					String[] parts = split(rs.getString(i + 2), digits);
					if (parts == null) {
						continue;
					}
					if (isSelected) {
						if (!values.containsKey(parts[0])) {
							values.put(parts[0], 0);
						}
					} else {
						int n = Integer.parseInt(parts[1]);
						Integer max = used.get(parts[0]);
						if (max == null || n > max) {
							used.put(parts[0], n);
						}
					}
				}
			}
			rs.close();
			ps.close();
		} catch (Exception ex) {
			throw new PersistenceException("读取文本流水号时出错", ex);
		}
		for (String key : values.keySet()) {
			Integer max = used.get(key);
			values.put(key, max == null ? 0 : max);
		}
		return values;
	}

	/**
	 * 为一条记录重新编号
	 */
	public static void ajust(Record tr, Map<String, Integer> initialValues, List<Integer> sortedRecordIds) {
		Form form = tr.getForm();
		List<String> fields = form.getTextSerialFiels();
		if (fields.size() == 0) {
			return;
		}
		int digits = digits(form);
		SerialNo so = SerialNoFactory.getSerial(form.getId());
		Map<String, String> assigned = new HashMap<String, String>();
		Set<String> keys = ajustedKeys.get().get(form.getId());
		if (keys == null) {
			keys = new HashSet<String>();
			ajustedKeys.get().put(form.getId(), keys);
		}
		try {
			for (String fieldName : fields) {
				String column = form.tableFieldName(fieldName);
				Object old = tr.getData().get(column);
				String[] parts = split(old == null ? null : old.toString(), digits);
				if (parts == null) {
					continue;
				}
				String key = parts[0];
				String value = assigned.get(key);
				if (value == null) {
					Integer n = initialValues.get(key);
					n = (n == null ? 0 : n) + 1;
					initialValues.put(key, n);
					value = key + so.formatText(n);
					assigned.put(key, value);
				}
				keys.add(key);
				if (value.equals(old)) {
					continue;
				}
				PreparedStatement ps = TransactionContext.getConnection().prepareStatement(
						"UPDATE " + form.getTableName() + " SET " + column + "=? WHERE ID=?");
				ps.setString(1, value);
				ps.setInt(2, Integer.parseInt(tr.getId()));
				ps.executeUpdate();
				ps.close();
				tr.set(column, value);
			}
		} catch (Exception ex) {
			throw new PersistenceException("调整文本流水号时出错", ex);
		}
	}

	/**
	 * 把调整过的前缀计数设为记录中实际使用的最大流水号
	 */
	public static void reduce(Form form) {
		Set<String> keys = ajustedKeys.get().remove(form.getId());
		List<String> fields = form.getTextSerialFiels();
		if (fields.size() == 0) {
			return;
		}
		int digits = digits(form);
		Map<String, Integer> max = new HashMap<String, Integer>();
		try {
			StringBuffer sql = new StringBuffer("SELECT ID");
			for (String fieldName : fields) {
				sql.append(",").append(form.tableFieldName(fieldName));
			}
			sql.append(" FROM ").append(form.getTableName());
			PreparedStatement ps = TransactionContext.getConnection().prepareStatement(sql.toString());
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				for (int i = 0; i < fields.size(); i++) {
					String[] parts = split(rs.getString(i + 2), digits);
					if (parts == null) {
						continue;
					}
					int n = Integer.parseInt(parts[1]);
					Integer m = max.get(parts[0]);
					if (m == null || n > m) {
						max.put(parts[0], n);
					}
				}
			}
			rs.close();
			ps.close();
		} catch (Exception ex) {
			throw new PersistenceException("读取文本流水号时出错", ex);
		}
		if (keys == null) {
			keys = new HashSet<String>(max.keySet());
			for (TextSerial.SN sn : TextSerial.findAll(form.getId())) {
				keys.add(sn.getTextKey());
			}
		}
		for (String key : keys) {
			Integer m = max.get(key);
			TextSerial.set(form.getId(), key, m == null ? 0 : m);
		}
		TextSerial.flush(form.getId());
		if (ajustedKeys.get().isEmpty()) {
			ajustedKeys.remove();
		}
	}

	private static int digits(Form form) {
		SerialNo so = SerialNoFactory.getSerial(form.getId());
		return so == null || so.getTextSNDigits() == null ? SerialNoFactory.DEFAULT_DIGITS : so.getTextSNDigits();
	}

	/**
	 * 拆分为 前缀、数字 两部分，不是文本流水号时返回null
	 */
	private static String[] split(String value, int digits) {
		if (value == null || value.length() < digits || digits <= 0) {
			return null;
		}
		String num = value.substring(value.length() - digits);
		if (!num.matches("\\d+")) {
			return null;
		}
		return new String[] { value.substring(0, value.length() - digits), num };
	}
}
