package com.ixsatec.platform.util;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * 关闭流，忽略null和关闭时的异常
 */
public class CloseHelper {

	public static void closeInputStream(InputStream is) {
		close(is);
	}

	public static void closeOutputStream(OutputStream os) {
		close(os);
	}

	public static void closeReader(Reader reader) {
		close(reader);
	}

	public static void closeWriter(Writer writer) {
		close(writer);
	}

	private static void close(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (Exception ex) {
		}
	}
}
