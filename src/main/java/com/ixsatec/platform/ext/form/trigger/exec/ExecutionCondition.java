package com.ixsatec.platform.ext.form.trigger.exec;

import com.ixsatec.platform.ext.form.trigger.context.ExecutionContext;

/**
 * 回写公式的执行条件；stop 为真时条件不成立就拒绝保存记录并给出提示（校验）
 */
public class ExecutionCondition {

	private boolean stop = false;

	public ExecutionCondition(boolean stop) {
		this.stop = stop;
	}

	public boolean canGoOn(ExecutionContext ec) {
		return ec.getEval().getConditionData();
	}

	public boolean isStop() {
		return stop;
	}

	public String getMessage(ExecutionContext ec) {
		return ec.getEval().getConditionMessage();
	}
}
