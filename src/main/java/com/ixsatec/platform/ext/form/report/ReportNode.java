package com.ixsatec.platform.ext.form.report;

/**
 * 表单定义中一个报表公式（report 元素）的概要
 */
public class ReportNode {

	private String label;

	private String enable;

	private String groupId;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
}
