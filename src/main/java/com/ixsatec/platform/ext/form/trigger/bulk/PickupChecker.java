package com.ixsatec.platform.ext.form.trigger.bulk;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.trigger.process.TriggerAction;
import com.ixsatec.platform.ext.form.trigger.process.TriggerActionPoolFactory;

/**
 * 表单是否有启用的新建、修改前置处理（pickup）回写公式
 */
public class PickupChecker {

	public static boolean hasCreatePickup(String formId) {
		return check(formId, true);
	}

	public static boolean hasUpdatePickup(String formId) {
		return check(formId, false);
	}

	private static boolean check(String formId, boolean create) {
		if (formId == null) {
			return false;
		}
		Form form = Form.load(formId);
		if (form == null || form.getId() == null || !form.isEnableTrigger()) {
			return false;
		}
		TriggerAction ta = TriggerActionPoolFactory.borrowFormulaEval(formId);
		try {
			return create ? ta.hasCreatePickup() : ta.hasUpdatePickup();
		} finally {
			TriggerActionPoolFactory.returnFormulaEval(formId, ta);
		}
	}
}
