package com.ixsatec.platform.ext.form.trigger.process;

import com.ixsatec.platform.ext.form.trigger.context.ExecutionContext;
import com.ixsatec.platform.ext.form.trigger.context.ExecutionFormulaEval;

/**
 * 数据源每条记录发送一次的消息（innerMessage 元素），公式中可以用 源.字段标题
 */
public class InnerMessageSender {

	public void send(ExecutionContext ec) {
		ExecutionFormulaEval eval = ec.getEval();
		if (eval == null) {
			return;
		}
		MessageSender.send(eval.getForm(), ec.getCurrentRecord(), eval.getInnerMessageFormulas());
	}
}
