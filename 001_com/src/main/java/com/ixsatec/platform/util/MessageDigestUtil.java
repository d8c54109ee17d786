package com.ixsatec.platform.util;

import java.security.MessageDigest;

import sun.misc.BASE64Encoder;

public class MessageDigestUtil {
	public static String encode(String source) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA");
			BASE64Encoder be = new BASE64Encoder();
			md.update(source.getBytes("UTF-8"));
			String ckey = be.encode(md.digest());
			return ckey;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}

	}
}
