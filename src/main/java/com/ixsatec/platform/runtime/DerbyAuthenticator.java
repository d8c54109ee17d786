/*
 * Decides whether Derby accepts a connection: every login passes unless a non-blank domainName is
 * configured and a Derby password has been set, in which case the password must equal the
 * configured adminPassword. A password flagged true by the encryptedPassword connection property
 * is compared as given; any other is first run through encode.
 */
package com.ixsatec.platform.runtime;

import com.ixsatec.platform.database.ConnectionFactory;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.derby.authentication.UserAuthenticator;

import java.util.Base64;

public class DerbyAuthenticator implements UserAuthenticator {

	public boolean authenticateUser(String userName, String userPassword, String databaseName, Properties info) throws SQLException {
		if (SystemConfig.getInstance().getProperty("domainName") != null && SystemConfig.getInstance().getProperty("domainName").trim().length() != 0) {
			if (!ConnectionFactory.isDerbyPasswordSet()){
				return true;
			}
			
			if ("true".equals(info.get("encryptedPassword"))) {
				return SystemConfig.getInstance().getProperty("adminPassword").equals(userPassword);
			} else {
				return SystemConfig.getInstance().getProperty("adminPassword").equals(encode(userPassword));
			}
		}
		return true;
	}

	/**
	 * Returns the Base64 text of the SHA-1 digest of the UTF-8 bytes, 28 characters long, or null
	 * when hashing throws.
	 */
	public String encode(String source) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA");
			Base64.Encoder be = Base64.getEncoder();
			md.update(source.getBytes("UTF-8"));

			String ckey = be.encodeToString(md.digest());

			return ckey;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}
}
