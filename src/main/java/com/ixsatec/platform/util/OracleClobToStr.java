package com.ixsatec.platform.util;

import java.io.Reader;
import java.sql.Clob;

/**
 * Oracle的CLOB列值转成字符串，其他值toString，null仍为null
 */
public class OracleClobToStr {

	public static String to(Object value) {
		if (value == null) {
			return null;
		}
		if (!(value instanceof Clob)) {
			return value.toString();
		}
		Reader reader = null;
		try {
			reader = ((Clob) value).getCharacterStream();
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[4096];
			int len;
			while ((len = reader.read(buf)) > -1) {
				sb.append(buf, 0, len);
			}
			return sb.toString();
		} catch (Exception ex) {
			throw new RuntimeException("OracleClobToStr", ex);
		} finally {
			CloseHelper.closeReader(reader);
		}
	}
}
