package com.ixsatec.platform.ext.form.formula.subtotal;

import com.ixsatec.platform.ext.form.Form;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * 小计公式计算对象的池工厂，键为表单ID
 */
public class SubtotalFormulaEvalFactory<K, V> extends BaseKeyedPooledObjectFactory<K, V> {

	@SuppressWarnings("unchecked")
	@Override
	public V create(K key) throws Exception {
		return (V) new SubtotalFormulaEval(Form.load((String) key));
	}

	@Override
	public PooledObject<V> wrap(V value) {
		return new DefaultPooledObject<V>(value);
	}

	@Override
	public void passivateObject(K key, PooledObject<V> p) throws Exception {
		((SubtotalFormulaEval) p.getObject()).reset();
	}
}
