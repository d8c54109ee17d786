package com.ixsatec.platform.ext.form.relation.record;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;

/**
 * 在内存中组装虚拟记录：主记录（可能尚未保存）+ 引用字段所引用的记录 + 已保存记录的嵌入记录
 */
public class VirtualRecordBuilder {

	public static VirtualRecord build(Record r) {
		return build(r, null);
	}

	/**
	 * @param recordId
	 *            已保存记录的ID，据此载入嵌入表单中的子记录；新记录为null
	 */
	public static VirtualRecord build(Record r, String recordId) {
		VirtualRecord vr = new VirtualRecord();
		vr.setMainRecord(r);
		Form form = r.getForm();
		VirtualRecordOperator.loadReferencedRecords(vr, form, r, true);
		if (recordId != null && recordId.trim().length() > 0) {
			VirtualRecordOperator.loadEmbeddedRecords(vr, form, recordId.trim());
		}
		return vr;
	}
}
