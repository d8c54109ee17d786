package com.ixsatec.platform.ext.form.serial;

import com.ixsatec.platform.database.ConnectionFactory;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.runtime.TransactionContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 文本流水号（MFTEXTSERIAL）：每个表单按文本前缀（textKey）分别计数，
 * 以textKey的hashCode保存在表formtextserial中。计数缓存在内存中，
 * flush时写入数据库；线程结束时（clearThreadLocal）写入本线程尚未保存的计数。
 */
public class TextSerial {

	/**
	 * 一个文本前缀的计数
	 */
	public static class SN {
		private String textKey;
		private int value;
		private int hashCode;
		private transient int savedValue = -1;

		public SN() {
		}

		public SN(String textKey, int value) {
			this.textKey = textKey == null ? "" : textKey;
			this.value = value;
			this.hashCode = this.textKey.hashCode();
		}

		public String getTextKey() {
			return textKey;
		}

		public int getValue() {
			return value;
		}

		public int getHashCode() {
			return hashCode;
		}
	}

	// formId -> (hashCode -> SN)
	private static ConcurrentMap<String, Map<Integer, SN>> serials = new ConcurrentHashMap<String, Map<Integer, SN>>();

	// 本线程改动过计数的表单
	private static final ThreadLocal<Set<String>> changedForms = new ThreadLocal<Set<String>>() {
		protected Set<String> initialValue() {
			return new HashSet<String>();
		}
	};

	private static Map<Integer, SN> formSerials(String formId) {
		Map<Integer, SN> map = serials.get(formId);
		if (map == null) {
			synchronized (TextSerial.class) {
				map = serials.get(formId);
				if (map == null) {
					map = load(formId);
					serials.put(formId, map);
				}
			}
		}
		return map;
	}

	private static SN get(String formId, String textKey, boolean create) {
		String key = textKey == null ? "" : textKey;
		Map<Integer, SN> map = formSerials(formId);
		synchronized (map) {
			SN sn = map.get(key.hashCode());
			if (sn == null && create) {
				sn = new SN(key, 0);
				map.put(sn.hashCode, sn);
			}
			return sn;
		}
	}

	/**
	 * 取下一个流水号
	 */
	public static int next(String formId, String textKey) {
		SN sn = get(formId, textKey, true);
		int val;
		synchronized (sn) {
			sn.value = sn.value + 1;
			val = sn.value;
		}
		changedForms.get().add(formId);
		// 同一事务中同一前缀只取一次号
		if (TransactionContext.isIncreaseTextSerial()) {
			SerialNo so = SerialNoFactory.getSerial(formId);
			if (so != null) {
				TransactionContext.getCurrentTextSerialValues().put(textKey == null ? "" : textKey, so.formatText(val));
			}
		}
		return val;
	}

	/**
	 * 当前流水号
	 */
	public static int current(String formId, String textKey) {
		SN sn = get(formId, textKey, false);
		return sn == null ? 0 : sn.value;
	}

	/**
	 * 流水号回退一个
	 */
	public static void decrease(String formId, String textKey) {
		SN sn = get(formId, textKey, false);
		if (sn == null) {
			return;
		}
		synchronized (sn) {
			if (sn.value > 0) {
				sn.value = sn.value - 1;
			}
		}
		changedForms.get().add(formId);
	}

	/**
	 * 保存表单中改动过的计数
	 */
	public static void flush(String formId) {
		Map<Integer, SN> map = serials.get(formId);
		changedForms.get().remove(formId);
		if (map == null) {
			return;
		}
		List<SN> list;
		synchronized (map) {
			list = new ArrayList<SN>(map.values());
		}
		Connection con = null;
		try {
			con = ConnectionFactory.getInstance().getConnection();
			con.setAutoCommit(true);
			for (SN sn : list) {
				int value;
				synchronized (sn) {
					value = sn.value;
				}
				if (value == sn.savedValue) {
					continue;
				}
				save(con, formId, sn, value);
			}
		} catch (Exception ex) {
			throw new PersistenceException("保存文本流水号时出错", ex);
		} finally {
			SerialNoFactory.close(con);
		}
	}

	/**
	 * 把某个前缀的流水号设为给定值
	 */
	public static void reset(String formId, int hashCode, int value) {
		Map<Integer, SN> map = formSerials(formId);
		SN sn;
		synchronized (map) {
			sn = map.get(hashCode);
		}
		if (sn == null) {
			throw new PersistenceException("文本流水号不存在");
		}
		synchronized (sn) {
			sn.value = value < 0 ? 0 : value;
		}
		flush(formId);
	}

	/**
	 * 设定某个前缀的流水号（没有时新建）
	 */
	public static void set(String formId, String textKey, int value) {
		SN sn = get(formId, textKey, true);
		synchronized (sn) {
			sn.value = value < 0 ? 0 : value;
		}
		changedForms.get().add(formId);
	}

	/**
	 * 表单中的全部前缀
	 */
	public static List<SN> findAll(String formId) {
		return findByTextKeyLike(formId, null, 0, -1);
	}

	public static int findByTextKeyLikeCount(String formId, String bq) {
		return filter(formId, bq).size();
	}

	/**
	 * 按前缀包含的文本查找，按前缀排序并分页
	 */
	public static List<SN> findByTextKeyLike(String formId, String bq, int start, int limit) {
		List<SN> list = filter(formId, bq);
		Collections.sort(list, new Comparator<SN>() {
			public int compare(SN a, SN b) {
				return a.textKey.compareTo(b.textKey);
			}
		});
		if (start < 0) {
			start = 0;
		}
		if (start >= list.size()) {
			return new ArrayList<SN>();
		}
		int end = limit < 0 ? list.size() : Math.min(list.size(), start + limit);
		return new ArrayList<SN>(list.subList(start, end));
	}

	private static List<SN> filter(String formId, String bq) {
		Map<Integer, SN> map = formSerials(formId);
		List<SN> result = new ArrayList<SN>();
		synchronized (map) {
			for (SN sn : map.values()) {
				if (bq == null || bq.length() == 0 || sn.textKey.indexOf(bq) > -1) {
					result.add(sn);
				}
			}
		}
		return result;
	}

	/**
	 * 请求结束：保存本线程改动过但尚未保存的计数
	 */
	public static void clearThreadLocal() {
		try {
			Set<String> forms = new HashSet<String>(changedForms.get());
			for (String formId : forms) {
				try {
					flush(formId);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} finally {
			changedForms.remove();
		}
	}

	private static Map<Integer, SN> load(String formId) {
		Map<Integer, SN> map = new ConcurrentHashMap<Integer, SN>();
		Connection con = null;
		try {
			con = ConnectionFactory.getInstance().getConnection();
			PreparedStatement ps = con.prepareStatement("SELECT hashcode, textkey, currentval FROM formtextserial WHERE formid=?");
			ps.setString(1, formId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				SN sn = new SN(rs.getString(2), rs.getInt(3));
				sn.hashCode = rs.getInt(1);
				sn.savedValue = sn.value;
				map.put(sn.hashCode, sn);
			}
			rs.close();
			ps.close();
		} catch (Exception ex) {
			throw new PersistenceException("读取文本流水号时出错", ex);
		} finally {
			SerialNoFactory.close(con);
		}
		return map;
	}

	private static void save(Connection con, String formId, SN sn, int value) throws Exception {
		PreparedStatement ps = con.prepareStatement("UPDATE formtextserial SET currentval=?, textkey=? WHERE formid=? AND hashcode=?");
		ps.setInt(1, value);
		ps.setString(2, sn.textKey);
		ps.setString(3, formId);
		ps.setInt(4, sn.hashCode);
		int rows = ps.executeUpdate();
		ps.close();
		if (rows == 0) {
			ps = con.prepareStatement("INSERT INTO formtextserial (formid, hashcode, textkey, currentval) VALUES (?,?,?,?)");
			ps.setString(1, formId);
			ps.setInt(2, sn.hashCode);
			ps.setString(3, sn.textKey);
			ps.setInt(4, value);
			ps.executeUpdate();
			ps.close();
		}
		sn.savedValue = value;
	}
}
