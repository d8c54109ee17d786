package com.ixsatec.platform.ext.fulltext;

import com.ixsatec.platform.ext.form.Form;

/**
 * 表单的全文索引映射：表单保存时按表单定义生成（ResourceMappingBuilder）并登记到Compass，
 * 以数据表ID为索引别名；删除表单时去掉映射及其索引。系统空间（-1）中的表单不建索引（同RebuildAllIndex）
 */
public class FormIndexMapping {

	public static void formSaved(Form form) {
		if (form.getTableId() == null || "-1".equals(form.getSpaceId()) || CompassManager.getCompass() == null)
			return;
		String mapping = new ResourceMappingBuilder().buildResourceMapping(form);
		if (CompassManager.getIdByAlias(form.getTableId()) == null)
			CompassManager.addMapping(form.getId(), form.getTableId(), mapping);
		else
			CompassManager.updateMapping(form.getId(), form.getTableId(), mapping);
	}

	public static void formDeleted(Form form) {
		if (form.getTableId() == null || CompassManager.getIdByAlias(form.getTableId()) == null)
			return;
		CompassManager.deleteMapping(form.getId(), form.getTableId());
	}
}
