package com.ixsatec.platform.util;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

/**
 * URL编码（UTF-8，空格编成'+'）和解码，解码也认JavaScript escape()的%uXXXX
 */
public class URLUTF8Encoder {

	private static final String UNRESERVED = "-_.!~*'()";
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String encode(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			int ch = b & 0xff;
			if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')
					|| UNRESERVED.indexOf(ch) > -1) {
				sb.append((char) ch);
			} else if (ch == ' ') {
				sb.append('+');
			} else {
				sb.append('%').append(HEX[ch >> 4]).append(HEX[ch & 0xf]);
			}
		}
		return sb.toString();
	}

	public static String unescape(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '%' && i + 1 < s.length() && s.charAt(i + 1) == 'u' && isHex(s, i + 2, 4)) {
				flush(bytes, sb);
				sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
				i += 6;
			} else if (c == '%' && isHex(s, i + 1, 2)) {
				bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 3;
			} else {
				flush(bytes, sb);
				sb.append(c == '+' ? ' ' : c);
				i++;
			}
		}
		flush(bytes, sb);
		return sb.toString();
	}

	// 连续的%XX按UTF-8解码，不是UTF-8的（escape()编的Latin-1字符）按ISO-8859-1
	private static void flush(ByteArrayOutputStream bytes, StringBuilder sb) {
		if (bytes.size() == 0) {
			return;
		}
		byte[] data = bytes.toByteArray();
		bytes.reset();
		try {
			sb.append(StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)));
		} catch (CharacterCodingException ex) {
			sb.append(new String(data, StandardCharsets.ISO_8859_1));
		}
	}

	private static boolean isHex(String s, int from, int len) {
		if (from + len > s.length()) {
			return false;
		}
		for (int i = from; i < from + len; i++) {
			if ("0123456789abcdefABCDEF".indexOf(s.charAt(i)) < 0) {
				return false;
			}
		}
		return true;
	}
}
