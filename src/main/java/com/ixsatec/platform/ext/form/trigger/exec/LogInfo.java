package com.ixsatec.platform.ext.form.trigger.exec;

import java.sql.Timestamp;

/**
 * 回写公式执行日志（triggerlog 表的一行）
 */
public class LogInfo {

	private String id;

	private String spaceId;

	private String formLabel;

	private String triggerLabel;

	private String content;

	private String creatorName;

	private String creatorNum;

	private Timestamp created;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(String spaceId) {
		this.spaceId = spaceId;
	}

	public String getFormLabel() {
		return formLabel;
	}

	public void setFormLabel(String formLabel) {
		this.formLabel = formLabel;
	}

	public String getTriggerLabel() {
		return triggerLabel;
	}

	public void setTriggerLabel(String triggerLabel) {
		this.triggerLabel = triggerLabel;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public String getCreatorNum() {
		return creatorNum;
	}

	public void setCreatorNum(String creatorNum) {
		this.creatorNum = creatorNum;
	}

	public Timestamp getCreated() {
		return created;
	}

	public void setCreated(Timestamp created) {
		this.created = created;
	}
}
