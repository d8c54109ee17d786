/*
 * Turns uploaded form-template bytes into form XML. Data that starts with <entry> as UTF-8 is
 * checked by a validator created through GroovyObjectFactory and returned unchanged. Other data is
 * checked by MFDMD5Checker, XORed byte by byte with a fixed mask, and split at the first "VER"
 * into a version and the XML.
 */
package com.ixsatec.platform.ext.form.export;

import com.ixsatec.platform.ext.exchange.upload.MFDMD5Checker;
import com.ixsatec.platform.model.base.ItemValidator;
import com.ixsatec.platform.model.exception.ValidationException;
import com.ixsatec.platform.runtime.groovy.GroovyObjectFactory;
import com.ixsatec.platform.util.OEMUtil;

import java.io.ByteArrayInputStream;

public class MFTParser {

	/*
	 * 解析mft文件内容，返回表单XML；老版本(以<entry>开头)与新版本(校验并解码)分别处理
	 */
	public static String parseMFT(byte[] data) throws ValidationException {

		boolean isOld = false;
		String formXml = null;

		// 检查是否为老版本mft
		try {

			// Errors other than ValidationException are swallowed by the empty catch, so the data
			// falls through to the new-format path.
			formXml = new String(data, "UTF-8");
			if (formXml.startsWith("<entry>")) {
				isOld = true;
				try {
					ItemValidator validator = (ItemValidator) GroovyObjectFactory.getInstance().createObject("com.ixsatec.platform.ext.form.FormValidator");
					validator.validate(formXml);
				} catch (ValidationException ve) {
					throw ve;
				}
			}
		} catch (ValidationException ve) {
			throw ve;
		} catch (Exception ex) {
		}

		// 处理新版本mft文件格式：校验后逐字节解码
		if (!isOld) {
			try {
				// Any check or decode failure is reported as the single corrupted-file
				// ValidationException.
				byte[] formData = MFDMD5Checker.checkAndReturn(new ByteArrayInputStream(data));
				for (int i = 0; i < formData.length; i++) {
					formData[i] = (byte) (formData[i] ^ (Integer.parseInt("10011010", 2)));
				}
				formXml = new String(formData, "UTF-8");
			} catch (Exception ex) {
				throw new ValidationException("MFT文件损坏");
			}
		}

		if (!isOld) {
			// VER之前为版本号，之后为表单XML
			int index = formXml.indexOf("VER");
			String version = formXml.substring(0, index);
			// This is a plain string comparison: "5.8" is rejected because '8' > '7', while
			// "5.7.4.0001" is accepted.
			if (version.compareTo("5.7.4.0002") > 0) {
				throw new ValidationException("MFT版本不支持，请安装支持" + version + "以上版本MFT的" + OEMUtil.getProductName());
			} else {
				formXml = formXml.substring(index + 3);
			}
		}
		return formXml;
	}
}
