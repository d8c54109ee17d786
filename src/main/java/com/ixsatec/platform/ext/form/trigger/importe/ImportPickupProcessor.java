package com.ixsatec.platform.ext.form.trigger.importe;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.trigger.context.ExecutionContext;
import com.ixsatec.platform.ext.form.trigger.context.ValueConverter;
import com.ixsatec.platform.ext.form.trigger.process.TriggerAction;
import com.ixsatec.platform.ext.form.trigger.process.TriggerActionPoolFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 导入数据时对每一行执行前置处理（pickup）回写公式：行数据（按字段标题）放入记录，执行后把改变的字段值写回行
 */
public class ImportPickupProcessor {

	public static void pickupForCreate(Form form, Map<String, ? super Object> line) {
		Record r = new Record(form);
		pickup(form, line, r, null, "create");
	}

	public static void pickupForUpdate(Form form, Map<String, ? super Object> line, int recordId) {
		Record previous = new Record(form);
		previous.setId(String.valueOf(recordId));
		previous = (Record) previous.getContext().load(previous);
		Record r = new Record(form);
		r.setId(String.valueOf(recordId));
		for (String fn : form.getFieldNames()) {
			ValueConverter.set(r, form.tableFieldName(fn), ValueConverter.rawValue(previous, form, fn));
		}
		pickup(form, line, r, previous, "update");
	}

	private static void pickup(Form form, Map<String, ? super Object> line, Record r, Record previous, String type) {
		for (String label : line.keySet()) {
			String fn = form.fieldNameByLabel(label);
			if (fn == null || fn.trim().length() == 0) {
				continue;
			}
			Object val = line.get(label);
			if (val instanceof String && ((String) val).length() == 0) {
				val = null;
			}
			ValueConverter.set(r, form.tableFieldName(fn), val);
		}
		Map<String, Object> before = new HashMap<String, Object>();
		for (String fn : form.getFieldNames()) {
			before.put(fn, ValueConverter.rawValue(r, form, fn));
		}
		TriggerAction ta = TriggerActionPoolFactory.borrowFormulaEval(form.getId());
		try {
			ExecutionContext ec = new ExecutionContext();
			ec.setTriggerType(type);
			ec.setCurrentRecord(r);
			ec.setPreviousRecord(previous == null ? r : previous);
			ec.setBeforePersist(true);
			ec.setImporte(true);
			if (!ta.executePickup(ec)) {
				return;
			}
		} finally {
			TriggerActionPoolFactory.returnFormulaEval(form.getId(), ta);
		}
		for (String fn : form.getFieldNames()) {
			Object val = ValueConverter.rawValue(r, form, fn);
			Object old = before.get(fn);
			if (val == null ? old == null : val.equals(old)) {
				continue;
			}
			String label = form.fieldLabel(fn);
			if (label != null) {
				line.put(label, val);
			}
		}
	}
}
