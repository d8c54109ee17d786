/*
 * Guesses the charset of a byte stream by feeding it in 1 KB chunks to the chardet detector, which
 * reports its guess through a notifier callback. Input with no non-ASCII bytes yields US-ASCII.
 * Otherwise GB18030 and GB2312 map to GBK, UTF- names pass through, and anything else or no guess
 * becomes the JVM default charset.
 */
package com.ixsatec.platform.ext.exchange;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

/**
 * 使用chardet检测输入流的字符集。
 */
public class CharsetDetector {

	public static class CharsetDetectNotifier implements
			nsICharsetDetectionObserver {

		private String finalCharset = null;

		public void Notify(String charset) {
			finalCharset = charset;
		}

		public String getFinalChaset() {
			if (finalCharset == null) {
				return Charset.defaultCharset().name();
			}
			if (!"GB18030".equals(finalCharset) && !"GB2312".equals(finalCharset)) {
				if(!finalCharset.startsWith("UTF-")){
					return Charset.defaultCharset().name();
				}
			} else {
				return "GBK";
			}
			return finalCharset;
		}
	}

	public static String detect(InputStream is) throws IOException {
		BufferedInputStream bis = new BufferedInputStream(is);
		// 0: 不限定语言
		nsDetector det = new nsDetector(0);
		CharsetDetectNotifier cdn = new CharsetDetectNotifier();
		det.Init(cdn);

		byte[] buf = new byte[1024];
		int len;
		boolean done = false;
		boolean isAscii = true;
		// The stream is read to its end even after DoIt reports done, and it is not closed here.
		while ((len = bis.read(buf, 0, buf.length)) != -1) {
			if (isAscii) {
				// After the first chunk with a non-ASCII byte, ASCII checks stop and that chunk
				// and later ones go to DoIt.
				isAscii = det.isAscii(buf, len);
			}
			if (!isAscii) {
				if (!done) {
					done = det.DoIt(buf, len, false);
				}
			}
		}

		// DataEnd lets the detector deliver its final guess to the notifier before it is read
		// below.
		det.DataEnd();
		if (isAscii) {
			return "US-ASCII";
		}
		return cdn.getFinalChaset();
	}

	public static void main(String[] args) throws FileNotFoundException,
			IOException {
		System.out.println(detect(new FileInputStream("d:/导入 专业3.csv")));
	}

}
