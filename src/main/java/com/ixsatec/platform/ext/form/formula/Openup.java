package com.ixsatec.platform.ext.form.formula;

import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.trigger.context.ExecutionContext;
import com.ixsatec.platform.ext.form.trigger.process.TriggerAction;
import com.ixsatec.platform.ext.form.trigger.process.TriggerActionPoolFactory;
import com.ixsatec.platform.runtime.TransactionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 打开记录编辑页面时执行“打开”触发点的触发器
 */
public class Openup {

	/**
	 * 返回列表：[0] 记录（可能已被触发器修改），[1] 记录是否有变化
	 */
	public static Object openup(Record r, String type) {
		List<Object> result = new ArrayList<Object>();
		String formId = r.getForm().getId();
		Map<String, Object> before = snapshot(r);
		boolean executed = false;
		TriggerAction ta = TriggerActionPoolFactory.borrowFormulaEval(formId);
		try {
			ExecutionContext ec = new ExecutionContext();
			ec.setCurrentRecord(r);
			ec.setPreviousRecord(r);
			ec.setTriggerType(type);
			ec.setBeforePersist(true);
			TransactionContext.setTriggerContext(ec);
			executed = ta.executeOpenup(ec);
			r = ec.getCurrentRecord();
		} finally {
			TriggerActionPoolFactory.returnFormulaEval(formId, ta);
		}
		result.add(r);
		result.add(Boolean.valueOf(executed && !before.equals(snapshot(r))));
		return result;
	}

	static Map<String, Object> snapshot(Record r) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (r != null && r.getData() != null) {
			map.putAll(r.getData().getMap());
		}
		return map;
	}
}
