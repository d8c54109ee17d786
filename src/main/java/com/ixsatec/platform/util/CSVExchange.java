package com.ixsatec.platform.util;

import com.ixsatec.platform.runtime.TransactionContext;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import au.com.bytecode.opencsv.CSVWriter;

/**
 * 数据表 ⇄ CSV文件，不依赖数据库类型，用当前线程的连接（TransactionContext）<br>
 * 格式同Derby的SYSCS_EXPORT_QUERY/SYSCS_IMPORT_TABLE：UTF-8，没有表头，按表中列的顺序，
 * null写成不加引号的空字段，其他值都加双引号（""转义），日期为yyyy-mm-dd、时间戳为yyyy-mm-dd hh:mm:ss.f，二进制为十六进制
 */
public class CSVExchange {

	private static final int BATCH = 500;

	/**
	 * @param whereClause 可为null，否则形如 " where ..."
	 */
	public static void exportCsv(String filePath, String table, String whereClause) {
		CSVWriter writer = null;
		Statement st = null;
		ResultSet rs = null;
		try {
			writer = new CSVWriter(new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8"));
			st = TransactionContext.getConnection().createStatement();
			rs = st.executeQuery("select * from " + table + (whereClause == null ? "" : " " + whereClause.trim()));
			ResultSetMetaData md = rs.getMetaData();
			int count = md.getColumnCount();
			while (rs.next()) {
				String[] row = new String[count];
				for (int i = 0; i < count; i++) {
					row[i] = toText(rs, i + 1, md.getColumnType(i + 1));
				}
				writer.writeNext(row);
			}
			writer.close();
			writer = null;
		} catch (Exception ex) {
			throw new RuntimeException("CSVExchange.exportCsv: " + table, ex);
		} finally {
			close(rs, st);
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * 把CSV的每一行追加到表中，列按表中的顺序对应，缺少的列为null
	 */
	public static void importCsv(String filePath, String table) {
		Connection con = TransactionContext.getConnection();
		Statement st = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		BufferedReader reader = null;
		try {
			st = con.createStatement();
			rs = st.executeQuery("select * from " + table + " where 1=0");
			ResultSetMetaData md = rs.getMetaData();
			int count = md.getColumnCount();
			int[] types = new int[count];
			StringBuilder columns = new StringBuilder();
			StringBuilder params = new StringBuilder();
			for (int i = 0; i < count; i++) {
				types[i] = md.getColumnType(i + 1);
				columns.append(i == 0 ? "" : ", ").append(md.getColumnName(i + 1));
				params.append(i == 0 ? "?" : ", ?");
			}
			close(rs, st);
			rs = null;
			st = null;

			ps = con.prepareStatement("insert into " + table + " (" + columns + ") values (" + params + ")");
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
			reader.mark(1);
			if (reader.read() != '\uFEFF') {
				reader.reset();
			}
			List<String> row;
			int pending = 0;
			while ((row = readRow(reader)) != null) {
				if (count > 1 && row.size() == 1 && row.get(0) == null) {
					continue;// 空行
				}
				for (int i = 0; i < count; i++) {
					setValue(ps, i + 1, types[i], i < row.size() ? row.get(i) : null);
				}
				ps.addBatch();
				if (++pending == BATCH) {
					ps.executeBatch();
					pending = 0;
				}
			}
			if (pending > 0) {
				ps.executeBatch();
			}
		} catch (Exception ex) {
			throw new RuntimeException("CSVExchange.importCsv: " + table, ex);
		} finally {
			close(rs, st);
			close(null, ps);
			CloseHelper.closeReader(reader);
		}
	}

	// 每列只取一次值（Derby的长字段和LOB不能重复读取）
	private static String toText(ResultSet rs, int index, int type) throws Exception {
		Object value;
		switch (type) {
		case Types.DATE:
			value = rs.getObject(index);// Oracle的DATE带时间，取到的是Timestamp
			break;
		case Types.TIMESTAMP:
			value = rs.getTimestamp(index);
			break;
		case Types.TIME:
			value = rs.getTime(index);
			break;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			value = rs.getObject(index);
			if (value instanceof Blob) {
				value = ((Blob) value).getBytes(1, (int) ((Blob) value).length());
			}
			return value == null ? null : toHex((byte[]) value);
		case Types.CLOB:
		case Types.NCLOB:
			return OracleClobToStr.to(rs.getObject(index));
		default:
			value = rs.getString(index);
		}
		return value == null ? null : value.toString();
	}

	private static void setValue(PreparedStatement ps, int index, int type, String value) throws Exception {
		if (value == null || (value.length() == 0 && !isText(type))) {
			ps.setNull(index, type);
			return;
		}
		switch (type) {
		case Types.DATE:
		case Types.TIMESTAMP:
			ps.setTimestamp(index, value.indexOf(':') > -1 ? Timestamp.valueOf(value.trim())
					: new Timestamp(java.sql.Date.valueOf(value.trim()).getTime()));
			break;
		case Types.TIME:
			ps.setTime(index, Time.valueOf(value.trim()));
			break;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			ps.setBytes(index, fromHex(value.trim()));
			break;
		case Types.BIT:
		case Types.BOOLEAN:
			ps.setBoolean(index, "true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()));
			break;
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			ps.setBigDecimal(index, new BigDecimal(value.trim()));
			break;
		default:
			ps.setString(index, value);
		}
	}

	private static boolean isText(int type) {
		return type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR || type == Types.CLOB
				|| type == Types.NCHAR || type == Types.NVARCHAR || type == Types.LONGNVARCHAR || type == Types.NCLOB;
	}

	/**
	 * 读一条记录：不加引号的空字段为null，""为空串；引号里可以有逗号、换行和""（表示一个引号）；文件结束返回null
	 */
	static List<String> readRow(Reader in) throws IOException {
		int c = in.read();
		if (c == -1) {
			return null;
		}
		List<String> row = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		boolean inQuotes = false;
		while (true) {
			if (inQuotes) {
				if (c == -1) {
					break;
				}
				if (c == '"') {
					c = in.read();
					if (c == '"') {
						sb.append('"');
						c = in.read();
					} else {
						inQuotes = false;
					}
					continue;
				}
				sb.append((char) c);
			} else if (c == -1 || c == '\n') {
				break;
			} else if (c == '"') {
				quoted = true;
				inQuotes = true;
			} else if (c == ',') {
				row.add(quoted || sb.length() > 0 ? sb.toString() : null);
				sb.setLength(0);
				quoted = false;
			} else if (c != '\r') {
				sb.append((char) c);
			}
			c = in.read();
		}
		row.add(quoted || sb.length() > 0 ? sb.toString() : null);
		return row;
	}

	private static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	private static byte[] fromHex(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	private static void close(ResultSet rs, Statement st) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception ex) {
		}
		try {
			if (st != null) {
				st.close();
			}
		} catch (Exception ex) {
		}
	}
}
