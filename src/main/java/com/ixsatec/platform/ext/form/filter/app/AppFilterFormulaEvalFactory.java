package com.ixsatec.platform.ext.form.filter.app;

import com.ixsatec.platform.ext.form.Form;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * 应用筛选的公式计算对象的池工厂，键为表单ID
 */
public class AppFilterFormulaEvalFactory<K, V> extends BaseKeyedPooledObjectFactory<K, V> {

	@SuppressWarnings("unchecked")
	@Override
	public V create(K key) throws Exception {
		AppFilterFormulaEval fe = new AppFilterFormulaEval(Form.load((String) key));
		fe.initAllFilters();
		return (V) fe;
	}

	@Override
	public PooledObject<V> wrap(V value) {
		return new DefaultPooledObject<V>(value);
	}

	@Override
	public void passivateObject(K key, PooledObject<V> p) throws Exception {
		((AppFilterFormulaEval) p.getObject()).reset();
	}
}
