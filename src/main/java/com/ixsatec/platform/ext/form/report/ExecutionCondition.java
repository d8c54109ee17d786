package com.ixsatec.platform.ext.form.report;

import com.ixsatec.platform.ext.form.trigger.context.ExecutionContext;

/**
 * 报表公式的执行条件：主条件每次执行判断一次，条件对每条目标记录判断
 */
public class ExecutionCondition {

	private boolean main = false;

	public ExecutionCondition(boolean main) {
		this.main = main;
	}

	public boolean canGoOn(ExecutionContext ec) {
		ReportFormulaEval reval = ec.getReval();
		return main ? reval.getMainConditionData() : reval.getConditionData();
	}
}
