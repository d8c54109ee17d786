package com.ixsatec.platform.ext.form.filter;

import com.ixsatec.platform.ext.form.Form;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * 引用字段（参照下拉框、嵌入字段）筛选条件的公式计算对象的池工厂，键为 "表单ID#字段名"
 * 值公式在当前记录（引用字段所在表单）的环境中计算
 */
public class ReferenceFilterFormulaEvalFactory extends BaseKeyedPooledObjectFactory<String, FilterFormulaEval> {

	@Override
	public FilterFormulaEval create(String key) throws Exception {
		int index = key.indexOf("#");
		String formId = index > 0 ? key.substring(0, index) : key;
		String fieldName = index > 0 ? key.substring(index + 1) : "";
		Form form = Form.load(formId);
		FilterFormulaEval fe = new FilterFormulaEval(form);
		fe.initFilterFormula(form.selectSingleNode("/entry/content/form/fields/field[@name='" + fieldName + "']/filter"));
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
