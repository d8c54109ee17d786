package com.ixsatec.platform.ext.preference;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

/**
 * 用户偏好的键：偏好名 + 用户ID
 */
@Persistent
public class PrefIdentity {
	@KeyField(1)
	private String key;

	@KeyField(2)
	private String userId;

	public PrefIdentity() {
	}

	public PrefIdentity(String key, String userId) {
		this.key = key;
		this.userId = userId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
