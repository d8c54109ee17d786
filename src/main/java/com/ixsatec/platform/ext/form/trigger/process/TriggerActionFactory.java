package com.ixsatec.platform.ext.form.trigger.process;

import com.ixsatec.platform.ext.form.Form;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * 回写公式执行器对象池工厂，键为表单 id
 */
public class TriggerActionFactory<K, V> extends BaseKeyedPooledObjectFactory<K, V> {

	@SuppressWarnings("unchecked")
	@Override
	public V create(K key) throws Exception {
		return (V) new TriggerAction(Form.load((String) key));
	}

	@Override
	public PooledObject<V> wrap(V value) {
		return new DefaultPooledObject<V>(value);
	}
}
