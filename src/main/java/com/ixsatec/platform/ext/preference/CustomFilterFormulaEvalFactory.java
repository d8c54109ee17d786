package com.ixsatec.platform.ext.preference;

import com.ixsatec.platform.ext.form.Form;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * 自定义查询公式计算对象的池工厂，键为表单ID
 */
public class CustomFilterFormulaEvalFactory extends BaseKeyedPooledObjectFactory<String, CustomFilterFormulaEval> {

	@Override
	public CustomFilterFormulaEval create(String formId) throws Exception {
		return new CustomFilterFormulaEval(Form.load(formId));
	}

	@Override
	public PooledObject<CustomFilterFormulaEval> wrap(CustomFilterFormulaEval value) {
		return new DefaultPooledObject<CustomFilterFormulaEval>(value);
	}

	@Override
	public void passivateObject(String key, PooledObject<CustomFilterFormulaEval> p) throws Exception {
		p.getObject().reset();
	}
}
