package com.ixsatec.platform.ext.form.formula;

import java.util.HashMap;
import java.util.Map;

import com.ixsatec.platform.ext.form.crawl.db.CrawlDBOperations;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

/**
 * 记录每条记录最近一次公式计算的错误（保存在 BDB 中）
 */
public class EvalErrorProcessor {

	private static PrimaryIndex<EvalErrorIdentity, EvalError> pindex;

	private static synchronized PrimaryIndex<EvalErrorIdentity, EvalError> index() {
		if (pindex == null) {
			try {
				pindex = CrawlDBOperations.getOperations().getStore()
						.getPrimaryIndex(EvalErrorIdentity.class, EvalError.class);
			} catch (Exception ex) {
				if (SystemConfig.getInstance().isDebug()) {
					ex.printStackTrace();
				}
			}
		}
		return pindex;
	}

	/**
	 * 重置索引（关闭存储前调用）
	 */
	public static synchronized void reset() {
		pindex = null;
	}

	/**
	 * 保存一条记录的公式错误，先清除原有错误
	 */
	public static void save(String formTableId, String recordId, Map<String, EvalError> errors) {
		if (formTableId == null || recordId == null) {
			return;
		}
		delete(formTableId, recordId);
		PrimaryIndex<EvalErrorIdentity, EvalError> pi = index();
		if (pi == null || errors == null) {
			return;
		}
		try {
			for (Map.Entry<String, EvalError> entry : errors.entrySet()) {
				EvalError ee = entry.getValue();
				if (ee == null) {
					continue;
				}
				EvalError stored = new EvalError(entry.getKey(), ee.getFormula(), ee.getErrorInfo(), null);
				stored.setTranslated(ee.isTranslated());
				stored.setId(new EvalErrorIdentity(formTableId, recordId, entry.getKey()));
				pi.put(stored);
			}
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 读取一条记录的公式错误，键为字段名
	 */
	public static Map<String, EvalError> get(String formTableId, String recordId) {
		Map<String, EvalError> result = new HashMap<String, EvalError>();
		PrimaryIndex<EvalErrorIdentity, EvalError> pi = index();
		if (pi == null || formTableId == null || recordId == null) {
			return result;
		}
		EntityCursor<EvalError> cursor = null;
		try {
			int tableId = Integer.parseInt(formTableId);
			int rid = Integer.parseInt(recordId);
			cursor = pi.entities();
			for (EvalError ee : cursor) {
				EvalErrorIdentity id = ee.getId();
				if (id != null && id.getFormTableId() == tableId && id.getRecordId() == rid) {
					result.put(id.getFieldName(), ee);
				}
			}
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
		} finally {
			close(cursor);
		}
		return result;
	}

	/**
	 * 删除一条记录的公式错误
	 */
	public static void delete(String formTableId, String recordId) {
		Map<String, EvalError> errors = get(formTableId, recordId);
		PrimaryIndex<EvalErrorIdentity, EvalError> pi = index();
		if (pi == null) {
			return;
		}
		try {
			for (EvalError ee : errors.values()) {
				pi.delete(ee.getId());
			}
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
		}
	}

	private static void close(EntityCursor<EvalError> cursor) {
		try {
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception ex) {
		}
	}
}
