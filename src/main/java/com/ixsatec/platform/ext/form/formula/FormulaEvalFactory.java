package com.ixsatec.platform.ext.form.formula;

import com.ixsatec.platform.ext.form.Form;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * 公式计算对象的池工厂，键为表单ID
 */
public class FormulaEvalFactory<K, V> extends BaseKeyedPooledObjectFactory<K, V> {

	@SuppressWarnings("unchecked")
	@Override
	public V create(K key) throws Exception {
		return (V) new FormulaEval(Form.load((String) key));
	}

	@Override
	public PooledObject<V> wrap(V value) {
		return new DefaultPooledObject<V>(value);
	}

	@Override
	public void passivateObject(K key, PooledObject<V> p) throws Exception {
		((FormulaEval) p.getObject()).reset();
	}
}
