package com.ixsatec.platform.ext.form.report;

import com.ixsatec.platform.ext.form.trigger.context.ExecutionContext;
import com.ixsatec.platform.ext.form.trigger.context.MessageFormulas;

/**
 * 报表公式的消息：主消息（mainMessage）每次执行发一次，消息（message）每条目标记录发一次
 */
public class MessageSender {

	private ReportFormulaEval reval;

	private boolean main = false;

	public MessageSender(ReportFormulaEval reval, boolean main) {
		this.reval = reval;
		this.main = main;
	}

	private MessageFormulas formulas() {
		if (reval == null) {
			return null;
		}
		return main ? reval.getMainMessageFormulas() : reval.getMessageFormulas();
	}

	public boolean isEnable() {
		MessageFormulas mf = formulas();
		return mf != null && mf.isEnable();
	}

	public void send(ExecutionContext ec) {
		if (!isEnable()) {
			return;
		}
		com.ixsatec.platform.ext.form.trigger.process.MessageSender.send(reval.getForm(), ec.getCurrentRecord(), formulas());
	}
}
