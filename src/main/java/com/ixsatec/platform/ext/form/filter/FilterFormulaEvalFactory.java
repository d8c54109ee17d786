package com.ixsatec.platform.ext.form.filter;

import com.ixsatec.platform.ext.form.Form;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * 表单查询筛选条件的公式计算对象的池工厂，键为表单ID
 */
public class FilterFormulaEvalFactory extends BaseKeyedPooledObjectFactory<String, FilterFormulaEval> {

	@Override
	public FilterFormulaEval create(String formId) throws Exception {
		Form form = Form.load(formId);
		FilterFormulaEval fe = new FilterFormulaEval(form);
		fe.initFilterFormula(form.selectSingleNode("/entry/content/form/filter"));
		return fe;
	}

	@Override
	public PooledObject<FilterFormulaEval> wrap(FilterFormulaEval value) {
		return new DefaultPooledObject<FilterFormulaEval>(value);
	}

	@Override
	public void passivateObject(String key, PooledObject<FilterFormulaEval> p) throws Exception {
		p.getObject().reset();
	}
}
