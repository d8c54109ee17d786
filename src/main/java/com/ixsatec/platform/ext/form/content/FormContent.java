package com.ixsatec.platform.ext.form.content;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/**
 * 表单定义内容（表单XML），保存在Berkeley DB中，以表单ID为主键
 */
@Entity
public class FormContent {
	@PrimaryKey
	private String formId;

	private String content;

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
