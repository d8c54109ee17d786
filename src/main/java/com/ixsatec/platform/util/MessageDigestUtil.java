/*
 * Hashes a string's UTF-8 bytes with SHA-1 and returns the 20-byte digest as 28 Base64 characters.
 */
package com.ixsatec.platform.util;

import java.security.MessageDigest;

import java.util.Base64;

public class MessageDigestUtil {
	public static String encode(String source) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA");
			Base64.Encoder be = Base64.getEncoder();
			md.update(source.getBytes("UTF-8"));
			String ckey = be.encodeToString(md.digest());
			return ckey;
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure, including a null source, is printed and yields null.
			return null;
		}

	}
}
