package com.ixsatec.platform.ext.form.trigger.process;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.trigger.context.ExecutionContext;
import com.ixsatec.platform.runtime.TransactionContext;

/**
 * 记录保存时执行回写公式（由记录的持久化调用，在同一个事务中）：
 * <ul>
 * <li>保存之前 beforePersist：前置处理（type="before" 的 pickup），可改变 current 的字段值；
 * 校验（stop="true" 的执行条件不成立）时抛出 PersistenceException，记录不应保存</li>
 * <li>保存之后 afterPersist：其余回写公式（type="after"，缺省），current 已有序号</li>
 * </ul>
 * type 为 create、update、delete；previous 为修改前的记录（新建时为 null，删除时为被删除的记录）。
 */
public class RecordTriggerExecutor {

	/**
	 * @return 是否执行了前置处理
	 */
	public static boolean beforePersist(String type, Record current, Record previous) {
		Form form = current.getForm();
		if (form == null || form.getId() == null || !form.isEnableTrigger()) {
			return false;
		}
		TriggerAction ta = TriggerActionPoolFactory.borrowFormulaEval(form.getId());
		try {
			ExecutionContext ec = new ExecutionContext();
			ec.setTriggerType(type);
			ec.setCurrentRecord(current);
			ec.setPreviousRecord(previous == null ? current : previous);
			ec.setBeforePersist(true);
			if (current.getId() != null) {
				TransactionContext.setTriggerContext(ec);
			}
			return ta.executePickup(ec);
		} finally {
			TriggerActionPoolFactory.returnFormulaEval(form.getId(), ta);
		}
	}

	public static void afterPersist(String type, Record current, Record previous) {
		Form form = current.getForm();
		if (form == null || form.getId() == null || !form.isEnableTrigger()) {
			return;
		}
		TriggerAction ta = TriggerActionPoolFactory.borrowFormulaEval(form.getId());
		try {
			ExecutionContext ec = current.getId() == null ? new ExecutionContext() : TransactionContext.getTriggerContext(form.getId(), current.getId());
			ec.setTriggerType(type);
			ec.setCurrentRecord(current);
			ec.setPreviousRecord(previous == null ? current : previous);
			ec.setBeforePersist(false);
			ta.execute(ec);
		} finally {
			TriggerActionPoolFactory.returnFormulaEval(form.getId(), ta);
		}
	}

	/**
	 * 打开记录编辑时执行打开处理（type="open" 的 openup），可改变 current 的字段值
	 * @return 是否执行了打开处理
	 */
	public static boolean open(String type, Record current) {
		Form form = current.getForm();
		if (form == null || form.getId() == null || !form.isEnableTrigger()) {
			return false;
		}
		TriggerAction ta = TriggerActionPoolFactory.borrowFormulaEval(form.getId());
		try {
			ExecutionContext ec = new ExecutionContext();
			ec.setTriggerType(type);
			ec.setCurrentRecord(current);
			ec.setPreviousRecord(current);
			ec.setBeforePersist(true);
			return ta.executeOpenup(ec);
		} finally {
			TriggerActionPoolFactory.returnFormulaEval(form.getId(), ta);
		}
	}
}
