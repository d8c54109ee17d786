package com.ixsatec.platform.ext.form.pool;

import com.ixsatec.platform.ext.form.Form;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * 表单对象池的工厂：以表单ID为键，每个线程借用自己的表单副本。
 * 最新版本的表单缓存在LatestForm中，副本由它复制；没有时从数据库载入。
 */
public class FormFactory extends BaseKeyedPooledObjectFactory<String, Form> {

	@Override
	public Form create(String key) throws Exception {
		Form latest = LatestForm.get(key);
		if (latest == null) {
			Form form = new Form();
			form.setId(key);
			latest = (Form) form.getContext().load(form);
			if (latest == null || latest.getId() == null) {
				// 表单不存在
				return new Form();
			}
			LatestForm.add(key, latest);
		}
		return copy(latest);
	}

	private Form copy(Form latest) {
		Form form;
		synchronized (latest) {
			form = latest.cloneForm();
			form.setType(latest.getType());
			form.setReadonly(latest.getReadonly());
			form.setExternalTableName(latest.getExternalTableName());
			form.setExternalFieldName(latest.getExternalFieldName());
			form.setHasConfig(latest.getHasConfig());
			form.setFormProperty(latest.getFormProperty());
			form.setSystemForm(latest.isSystemForm());
			form.setOriginalFormId(latest.getOriginalFormId());
			form.setRecordCount(latest.getRecordCount());
			form.setRecordUpdated(latest.getRecordUpdated());
			form.setSpaceLabel(latest.getSpaceLabel());
			form.setNeedsUpdate(false);
		}
		return form;
	}

	@Override
	public PooledObject<Form> wrap(Form form) {
		return new DefaultPooledObject<Form>(form);
	}
}
