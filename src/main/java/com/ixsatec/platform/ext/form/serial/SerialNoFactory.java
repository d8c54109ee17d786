package com.ixsatec.platform.ext.form.serial;

import com.ixsatec.platform.database.ConnectionFactory;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 表单流水号（总/日/月/年流水号）的加载与保存，数据保存在表formserial中。
 * 流水号缓存在内存中，跨日、跨月、跨年时相应的流水号重新从0开始。
 */
public class SerialNoFactory {

	public static final int DEFAULT_DIGITS = 6;

	private static ConcurrentMap<String, SerialNo> serials = new ConcurrentHashMap<String, SerialNo>();

	/**
	 * 启动时（或还原数据库后）载入全部流水号
	 */
	public static synchronized void initAllSerials() {
		serials.clear();
		Connection con = null;
		try {
			con = ConnectionFactory.getInstance().getConnection();
			PreparedStatement ps = con.prepareStatement("SELECT * FROM formserial");
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				SerialNo sn = read(rs);
				serials.put(sn.getFormId(), sn);
			}
			rs.close();
			ps.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			close(con);
		}
	}

	/**
	 * 表单的流水号，表单不存在时返回null
	 */
	public static SerialNo getSerial(String formId) {
		if (formId == null || formId.trim().length() == 0) {
			return null;
		}
		SerialNo sn = serials.get(formId);
		if (sn == null) {
			synchronized (SerialNoFactory.class) {
				sn = serials.get(formId);
				if (sn == null) {
					sn = load(formId);
					if (sn == null) {
						Form form = Form.load(formId);
						if (form == null || form.getId() == null) {
							return null;
						}
						sn = create(formId);
					}
					serials.put(formId, sn);
				}
			}
		}
		roll(sn);
		return sn;
	}

	/**
	 * 保存流水号（修改已缓存的流水号对象）
	 */
	public static void modifySerial(SerialNo sn) {
		if (sn == null || sn.getFormId() == null) {
			return;
		}
		SerialNo current = serials.get(sn.getFormId());
		if (current == null) {
			current = getSerial(sn.getFormId());
			if (current == null) {
				throw new PersistenceException("表单不存在：" + sn.getFormId());
			}
		}
		if (current != sn) {
			synchronized (current) {
				if (sn.getCurrentDate() != null)
					current.setCurrentDate(sn.getCurrentDate());
				if (sn.getDaySN() != null)
					current.setDaySN(sn.getDaySN());
				if (sn.getMonthSN() != null)
					current.setMonthSN(sn.getMonthSN());
				if (sn.getYearSN() != null)
					current.setYearSN(sn.getYearSN());
				if (sn.getAllSN() != null)
					current.setAllSN(sn.getAllSN());
				if (sn.getDaySNDigits() != null)
					current.setDaySNDigits(sn.getDaySNDigits());
				if (sn.getMonthSNDigits() != null)
					current.setMonthSNDigits(sn.getMonthSNDigits());
				if (sn.getYearSNDigits() != null)
					current.setYearSNDigits(sn.getYearSNDigits());
				if (sn.getAllSNDigits() != null)
					current.setAllSNDigits(sn.getAllSNDigits());
				if (sn.getTextSNDigits() != null)
					current.setTextSNDigits(sn.getTextSNDigits());
			}
		}
		save(current);
	}

	private static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/**
	 * 日期变化时重置日/月/年流水号
	 */
	private static void roll(SerialNo sn) {
		String today = today();
		if (today.equals(sn.getCurrentDate())) {
			return;
		}
		synchronized (sn) {
			String current = sn.getCurrentDate();
			if (today.equals(current)) {
				return;
			}
			if (current == null || current.length() < 10) {
				current = "0000-00-00";
			}
			if (!today.substring(0, 4).equals(current.substring(0, 4))) {
				sn.setYearSN(0);
				sn.setMonthSN(0);
				sn.setDaySN(0);
			} else if (!today.substring(0, 7).equals(current.substring(0, 7))) {
				sn.setMonthSN(0);
				sn.setDaySN(0);
			} else {
				sn.setDaySN(0);
			}
			sn.setCurrentDate(today);
		}
		save(sn);
	}

	private static SerialNo create(String formId) {
		SerialNo sn = new SerialNo();
		sn.setFormId(formId);
		sn.setCurrentDate(today());
		sn.setAllSN(0);
		sn.setDaySN(0);
		sn.setMonthSN(0);
		sn.setYearSN(0);
		sn.setAllSNDigits(DEFAULT_DIGITS);
		sn.setDaySNDigits(4);
		sn.setMonthSNDigits(4);
		sn.setYearSNDigits(5);
		sn.setTextSNDigits(DEFAULT_DIGITS);
		// 编码字段上定义的初始值和位数
		try {
			Form form = Form.load(formId);
			String serialFieldName = form.getSerialFieldName();
			if (serialFieldName != null) {
				sn.setAllSN(attr(form, serialFieldName, "allSN", 0));
				sn.setDaySN(attr(form, serialFieldName, "daySN", 0));
				sn.setMonthSN(attr(form, serialFieldName, "monthSN", 0));
				sn.setYearSN(attr(form, serialFieldName, "yearSN", 0));
				sn.setAllSNDigits(attr(form, serialFieldName, "allSNDigits", DEFAULT_DIGITS));
				sn.setDaySNDigits(attr(form, serialFieldName, "daySNDigits", 4));
				sn.setMonthSNDigits(attr(form, serialFieldName, "monthSNDigits", 4));
				sn.setYearSNDigits(attr(form, serialFieldName, "yearSNDigits", 5));
				sn.setTextSNDigits(attr(form, serialFieldName, "textSNDigits", DEFAULT_DIGITS));
			}
		} catch (Exception ex) {
		}
		save(sn);
		return sn;
	}

	private static int attr(Form form, String fieldName, String attrName, int def) {
		try {
			String value = form.fieldAttr(fieldName, attrName);
			return value == null || value.trim().length() == 0 ? def : Float.valueOf(value.trim()).intValue();
		} catch (Exception ex) {
			return def;
		}
	}

	private static SerialNo load(String formId) {
		Connection con = null;
		try {
			con = ConnectionFactory.getInstance().getConnection();
			PreparedStatement ps = con.prepareStatement("SELECT * FROM formserial WHERE formid=?");
			ps.setString(1, formId);
			ResultSet rs = ps.executeQuery();
			SerialNo sn = null;
			if (rs.next()) {
				sn = read(rs);
			}
			rs.close();
			ps.close();
			return sn;
		} catch (Exception ex) {
			throw new PersistenceException("读取流水号时出错", ex);
		} finally {
			close(con);
		}
	}

	private static SerialNo read(ResultSet rs) throws Exception {
		SerialNo sn = new SerialNo();
		sn.setFormId(rs.getString("formid"));
		sn.setCurrentDate(rs.getString("currentdate"));
		sn.setDaySN(rs.getInt("daysn"));
		sn.setDaySNDigits(rs.getInt("daysndigits"));
		sn.setMonthSN(rs.getInt("monthsn"));
		sn.setMonthSNDigits(rs.getInt("monthsndigits"));
		sn.setYearSN(rs.getInt("yearsn"));
		sn.setYearSNDigits(rs.getInt("yearsndigits"));
		sn.setAllSN(rs.getInt("allsn"));
		sn.setAllSNDigits(rs.getInt("allsndigits"));
		int textDigits = DEFAULT_DIGITS;
		try {
			textDigits = rs.getInt("textsndigits");
			if (rs.wasNull() || textDigits <= 0) {
				textDigits = DEFAULT_DIGITS;
			}
		} catch (Exception ex) {
		}
		sn.setTextSNDigits(textDigits);
		return sn;
	}

	/**
	 * 写入数据库（独立连接，不受调用者事务回滚影响，避免流水号重复）
	 */
	private static void save(SerialNo sn) {
		Connection con = null;
		try {
			con = ConnectionFactory.getInstance().getConnection();
			con.setAutoCommit(true);
			PreparedStatement ps = con.prepareStatement("UPDATE formserial SET currentdate=?, daysn=?, daysndigits=?, monthsn=?, monthsndigits=?, "
					+ "yearsn=?, yearsndigits=?, allsn=?, allsndigits=?, textsndigits=? WHERE formid=?");
			int rows;
			synchronized (sn) {
				setValues(ps, sn);
				ps.setString(11, sn.getFormId());
				rows = ps.executeUpdate();
			}
			ps.close();
			if (rows == 0) {
				ps = con.prepareStatement("INSERT INTO formserial (currentdate, daysn, daysndigits, monthsn, monthsndigits, yearsn, yearsndigits, "
						+ "allsn, allsndigits, textsndigits, formid) VALUES (?,?,?,?,?,?,?,?,?,?,?)");
				synchronized (sn) {
					setValues(ps, sn);
					ps.setString(11, sn.getFormId());
					ps.executeUpdate();
				}
				ps.close();
			}
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
			throw new PersistenceException("保存流水号时出错", ex);
		} finally {
			close(con);
		}
	}

	private static void setValues(PreparedStatement ps, SerialNo sn) throws Exception {
		ps.setString(1, sn.getCurrentDate() == null ? today() : sn.getCurrentDate());
		ps.setInt(2, value(sn.getDaySN(), 0));
		ps.setInt(3, value(sn.getDaySNDigits(), DEFAULT_DIGITS));
		ps.setInt(4, value(sn.getMonthSN(), 0));
		ps.setInt(5, value(sn.getMonthSNDigits(), DEFAULT_DIGITS));
		ps.setInt(6, value(sn.getYearSN(), 0));
		ps.setInt(7, value(sn.getYearSNDigits(), DEFAULT_DIGITS));
		ps.setInt(8, value(sn.getAllSN(), 0));
		ps.setInt(9, value(sn.getAllSNDigits(), DEFAULT_DIGITS));
		ps.setInt(10, value(sn.getTextSNDigits(), DEFAULT_DIGITS));
	}

	private static int value(Integer i, int def) {
		return i == null ? def : i.intValue();
	}

	static void close(Connection con) {
		try {
			if (con != null)
				ConnectionFactory.getInstance().close(con);
		} catch (Exception ex) {
		}
	}
}
