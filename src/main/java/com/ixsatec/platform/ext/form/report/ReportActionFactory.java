package com.ixsatec.platform.ext.form.report;

import com.ixsatec.platform.ext.form.Form;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * 报表公式执行器对象池工厂，键为表单 id
 */
public class ReportActionFactory<K> extends BaseKeyedPooledObjectFactory<K, ReporterAction> {

	@Override
	public ReporterAction create(K key) throws Exception {
		return new ReporterAction(Form.load((String) key));
	}

	@Override
	public PooledObject<ReporterAction> wrap(ReporterAction value) {
		return new DefaultPooledObject<ReporterAction>(value);
	}
}
