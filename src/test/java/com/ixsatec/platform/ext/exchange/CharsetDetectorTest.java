package com.ixsatec.platform.ext.exchange;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * 导入的CSV文件的字符集检测：纯ASCII、UTF-8和GB编码（按GBK读取）。
 */
public class CharsetDetectorTest {

	private static String detect(String text, String charset) throws Exception {
		return CharsetDetector.detect(new ByteArrayInputStream(text.getBytes(charset)));
	}

	@Test
	public void detectsTheCharsetsOfImportedFiles() throws Exception {
		assertEquals("US-ASCII", detect("name,age\r\nbob,3\r\n", "US-ASCII"));
		String chinese = "姓名,部门,电话\r\n张三,销售部,12345\r\n李四,技术部,67890\r\n";
		assertEquals("UTF-8", detect(chinese, "UTF-8"));
		assertEquals("GBK", detect(chinese, "GB18030"));
	}
}
