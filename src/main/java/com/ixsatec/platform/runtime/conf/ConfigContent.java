package com.ixsatec.platform.runtime.conf;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/**
 * 保存在BDB存储中的一段配置内容（按键保存）
 */
@Entity
public class ConfigContent {

	@PrimaryKey
	private String key;

	private String content;

	private long timeStamp;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
}
