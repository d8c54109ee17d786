package com.ixsatec.platform.ext.form.trigger.process;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.report.ReportActionPoolFactory;
import com.ixsatec.platform.ext.form.trigger.context.XmlNodes;
import com.ixsatec.platform.ext.form.trigger.process.group.ContextRecordsFilterFormulaEvalPoolFactory;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import org.w3c.dom.Node;

/**
 * 表单定义（回写公式、报表公式）改变之后的处理，由表单的持久化在保存、删除表单之后调用
 * （调用前表单缓存已更新，Form.load 取得新的定义）：
 * 清除回写公式、报表公式的对象池，重建公式的字段引用和组调用，重新排定定时公式
 */
public class TriggerDefinitionListener {

	public static void formSaved(Form form) {
		String formId = form.getId();
		try {
			TimeTriggerScheduler.clear(formId);
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
		}
		clearPools(form);
		try {
			FieldReferencePersister.persist(form);
			GroupReferencePersister.persist(form);
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
		}
		try {
			TimeTriggerScheduler.schedule(formId);
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
		}
	}

	public static void formDeleted(String formId) {
		try {
			TimeTriggerScheduler.clear(formId);
		} catch (Exception ex) {
		}
		TriggerActionPoolFactory.clear(formId);
		ReportActionPoolFactory.clear(formId);
		try {
			FieldReferencePersister.remove(formId);
			GroupReferencePersister.remove(formId);
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
		}
	}

	static void clearPools(Form form) {
		String formId = form.getId();
		TriggerActionPoolFactory.clear(formId);
		ReportActionPoolFactory.clear(formId);
		for (Node g : FilterGroupChecker.nodes(form, "/entry/content/form/triggers/groups//group")) {
			try {
				ContextRecordsFilterFormulaEvalPoolFactory.clear(formId + "#" + XmlNodes.attr(g, "id"));
			} catch (Exception ex) {
			}
		}
	}
}
