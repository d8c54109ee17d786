package com.ixsatec.platform.ext.form.trigger.process.group;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.filter.FilterFormulaEval;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * 上下文记录过滤表达式计算器对象池工厂，键为 "表单id#组id"
 */
public class ContexRecordstFilterFormulaEvalFactory extends BaseKeyedPooledObjectFactory<String, FilterFormulaEval> {

	@Override
	public FilterFormulaEval create(String key) throws Exception {
		String formId = key;
		String groupId = null;
		int index = key.indexOf('#');
		if (index > 0) {
			formId = key.substring(0, index);
			groupId = key.substring(index + 1);
		}
		Form form = Form.load(formId);
		FilterFormulaEval fe = new FilterFormulaEval(form);
		if (groupId != null) {
			fe.initFilterFormula(form.selectSingleNode("/entry/content/form/triggers/groups//group[@id=\"" + groupId + "\"]/contextRecords/recordSet/filter"));
		}
		return fe;
	}

	@Override
	public PooledObject<FilterFormulaEval> wrap(FilterFormulaEval value) {
		return new DefaultPooledObject<FilterFormulaEval>(value);
	}
}
