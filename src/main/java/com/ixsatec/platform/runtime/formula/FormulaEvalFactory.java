package com.ixsatec.platform.runtime.formula;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * 公式服务计算对象的池工厂
 */
public class FormulaEvalFactory<K, V> extends BaseKeyedPooledObjectFactory<K, V> {

	@SuppressWarnings("unchecked")
	@Override
	public V create(K key) throws Exception {
		return (V) new FormulaEval();
	}

	@Override
	public PooledObject<V> wrap(V value) {
		return new DefaultPooledObject<V>(value);
	}
}
