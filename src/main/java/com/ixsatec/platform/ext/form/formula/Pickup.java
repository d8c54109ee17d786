package com.ixsatec.platform.ext.form.formula;

import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.trigger.context.ExecutionContext;
import com.ixsatec.platform.ext.form.trigger.process.TriggerAction;
import com.ixsatec.platform.ext.form.trigger.process.TriggerActionPoolFactory;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 保存记录之前执行“之前”触发点（取值）的触发器，把其他记录的数据取到当前记录中
 */
public class Pickup {

	/**
	 * 返回列表：[0] 记录（可能已被触发器修改），[1] 记录是否有变化
	 */
	public static Object pickup(Record r, String type) {
		List<Object> result = new ArrayList<Object>();
		String formId = r.getForm().getId();
		Map<String, Object> before = Openup.snapshot(r);
		boolean executed = false;
		// 修改时，原记录为数据库中的记录
		Record previous = r;
		if ("update".equals(type) && r.getId() != null) {
			try {
				Record orecord = new Record(r.getForm());
				orecord.setId(r.getId());
				orecord = (Record) orecord.getContext().load(orecord);
				if (orecord != null) {
					previous = orecord;
				}
			} catch (Exception ex) {
				if (SystemConfig.getInstance().isDebug()) {
					ex.printStackTrace();
				}
			}
		}
		TriggerAction ta = TriggerActionPoolFactory.borrowFormulaEval(formId);
		try {
			ExecutionContext ec = new ExecutionContext();
			ec.setCurrentRecord(r);
			ec.setPreviousRecord(previous);
			ec.setTriggerType(type);
			ec.setBeforePersist(true);
			TransactionContext.setTriggerContext(ec);
			executed = ta.executePickup(ec);
			r = ec.getCurrentRecord();
		} finally {
			TriggerActionPoolFactory.returnFormulaEval(formId, ta);
		}
		result.add(r);
		result.add(Boolean.valueOf(executed && !before.equals(Openup.snapshot(r))));
		return result;
	}
}
