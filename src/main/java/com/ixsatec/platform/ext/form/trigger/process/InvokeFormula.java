package com.ixsatec.platform.ext.form.trigger.process;

import com.ixsatec.platform.ext.form.report.ReportActionPoolFactory;
import com.ixsatec.platform.ext.form.report.ReporterAction;
import com.ixsatec.platform.ext.form.trigger.context.ExecutionContext;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.PersistenceException;

/**
 * 调用一组公式：手动回写公式组（h…）、定时回写公式组（t…）或报表公式组（r…）
 */
public class InvokeFormula {

	private static final int MAX_DEPTH = 16;

	private static final ThreadLocal<Integer> depth = new ThreadLocal<Integer>() {
		protected Integer initialValue() {
			return 0;
		}
	};

	private String formId;

	private String groupId;

	public InvokeFormula(String formId, String groupId) {
		this.formId = formId;
		this.groupId = groupId;
	}

	public String getFormId() {
		return formId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void execute() {
		if (depth.get() >= MAX_DEPTH) {
			throw new PersistenceException("公式调用层次过多，可能出现了循环调用");
		}
		depth.set(depth.get() + 1);
		try {
			if (groupId.startsWith("r")) {
				ReporterAction ra = ReportActionPoolFactory.borrowFormulaEval(formId);
				try {
					ra.execute(groupId);
				} finally {
					ReportActionPoolFactory.returnFormulaEval(formId, ra);
				}
			} else {
				TriggerAction ta = TriggerActionPoolFactory.borrowFormulaEval(formId);
				try {
					ExecutionContext ec = new ExecutionContext();
					ec.setGroupId(groupId);
					ec.setTriggerType(groupId.startsWith("t") ? "time" : "hand");
					URIInstance inst = new URIInstance();
					inst.addParam("formId", formId);
					ec.setContextRecords(inst);
					ta.execute(ec);
				} finally {
					TriggerActionPoolFactory.returnFormulaEval(formId, ta);
				}
			}
		} finally {
			depth.set(depth.get() - 1);
			if (depth.get() <= 0) {
				depth.remove();
			}
		}
	}
}
