package com.ixsatec.platform.ext.form.trigger.context;

import com.ixsatec.platform.ext.form.Form;

/**
 * 对表单的引用：已保存的表单按 id 从表单池取得（表单对象按线程借用，不长期持有）；
 * 未保存的表单（如检查公式时提交的表单定义）直接持有对象
 */
public class FormRef {

	private String id;

	private Form detached;

	public FormRef(Form form) {
		if (form == null) {
			return;
		}
		id = form.getId();
		boolean saved = false;
		try {
			saved = id != null && Form.load(id) == form;
		} catch (Exception ex) {
			saved = false;
		}
		if (!saved) {
			detached = form;
		}
	}

	public String getId() {
		return id;
	}

	public Form get() {
		if (detached != null) {
			return detached;
		}
		if (id == null) {
			return null;
		}
		return Form.load(id);
	}
}
