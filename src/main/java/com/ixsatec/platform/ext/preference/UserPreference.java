package com.ixsatec.platform.ext.preference;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/**
 * 用户偏好（保存在 BDB 中）
 */
@Entity
public class UserPreference {
	@PrimaryKey
	private PrefIdentity id;

	private String value;

	public PrefIdentity getId() {
		return id;
	}

	public void setId(PrefIdentity id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
