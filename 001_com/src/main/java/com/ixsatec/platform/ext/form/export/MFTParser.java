/*
 * Turns MFT bytes into form XML: UTF-8 text starting with "<entry>" is the old format, checked by
 * a Groovy-created validator and returned unchanged, while other input is checked, XOR-decoded and
 * stripped of a version prefix.
 */
package com.ixsatec.platform.ext.form.export;

import com.ixsatec.platform.ext.exchange.upload.MFDMD5Checker;
import com.ixsatec.platform.model.base.ItemValidator;
import com.ixsatec.platform.model.exception.ValidationException;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.groovy.GroovyObjectFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * MFT解析器
 */
public class MFTParser {
	public static String parseMFT(final byte[] data) throws ValidationException {
		boolean isOld = false;
		String formXml = null;
		try {
			formXml = new String(data,"UTF-8");
			if (formXml.startsWith("<entry>")) {
				// 旧版
				isOld = true;
				try {
					ItemValidator validator = (ItemValidator) GroovyObjectFactory
					.getInstance().createObject(
							"com.ixsatec.platform.ext.form.FormValidator");
					validator.validate(formXml);
				} catch (ValidationException ve) {
					// Validation failures are rethrown so the outer generic catch does not swallow
					// them.
					throw ve;
				}
			}
		} catch (ValidationException ve) {
			throw ve;
		} catch (Exception e) {
		}

		if (!isOld) {
			try {
				InputStream is = new ByteArrayInputStream(data);
				byte[] fData = MFDMD5Checker.checkAndReturn(is);
				// 异或解码
				int b = Integer.parseInt("10011010", 2);
				// Every byte is XORed with the same key, so running this loop twice restores the
				// input.
				for (int i = 0; i < fData.length; i++)
					fData[i] = (byte) (fData[i] ^ b);
				formXml = new String(fData, "UTF-8");
			} catch (Exception ex) {
				throw new ValidationException("MFT文件损坏");
			}
		}

		if (!isOld) {
			// 校验版本
			int index = formXml.indexOf("VER");
			String version = formXml.substring(0, index);
			// The comparison is lexicographic, so "3.7" counts as newer than "3.6.9.0001" and is
			// rejected.
			if (version.compareTo("3.6.9.0001") > 0)
				throw new ValidationException("MFT版本不支持，请安装支持"
						+ version + "以上版本MFT的"
						+ SystemConfig.getInstance().getProperty("productName"));
			// Skips the three characters of "VER" so only the XML after the marker is returned.
			formXml = formXml.substring(index + 3);
		}

		return formXml;
	}
}
