package com.ixsatec.platform.ext.exchange.mfdsig;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 受保护MFD（protectMFD）中各个条目的加密与解密
 * 使用AES/ECB/PKCS5Padding，密钥由固定的口令导出，导出与导入使用同一密钥。
 * 注意：原产品所用的算法和密钥不在本系统中，原产品生成的受保护MFD不能在这里读取。
 */
public class MFDUtil {

	private static final String ALGORITHM = "AES/ECB/PKCS5Padding";

	private static final String PASSPHRASE = "com.ixsatec.platform.mfd.protect";

	private static SecretKeySpec key() {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(PASSPHRASE.getBytes("UTF-8"));
			return new SecretKeySpec(digest, "AES");
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 导出受保护MFD时加密条目内容
	 */
	public static Cipher getEncryptionCipher() {
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, key());
			return cipher;
		} catch (Exception ex) {
			throw new RuntimeException("MFDUtil.getEncryptionCipher", ex);
		}
	}

	/**
	 * 导入受保护MFD时解密条目内容
	 */
	public static Cipher getDecryptionCipher() {
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, key());
			return cipher;
		} catch (Exception ex) {
			throw new RuntimeException("MFDUtil.getDecryptionCipher", ex);
		}
	}
}
