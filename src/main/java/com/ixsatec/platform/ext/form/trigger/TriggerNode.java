package com.ixsatec.platform.ext.form.trigger;

/**
 * 表单定义中一个回写公式（trigger 元素）的概要
 */
public class TriggerNode {

	private String enable;

	private String label;

	private String on;

	private String type;

	private String groupId;

	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getOn() {
		return on;
	}

	public void setOn(String on) {
		this.on = on;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
}
