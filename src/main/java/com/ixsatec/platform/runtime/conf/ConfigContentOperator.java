package com.ixsatec.platform.runtime.conf;

import com.ixsatec.platform.ext.form.crawl.db.CrawlDBOperations;
import com.sleepycat.persist.PrimaryIndex;

/**
 * 读写BDB存储中的配置内容
 * 存储关闭前（备份、还原）需调用reset()丢弃索引
 */
public class ConfigContentOperator {

	private static ConfigContentOperator operator;

	private PrimaryIndex<String, ConfigContent> pindex;

	private ConfigContentOperator() {
		try {
			pindex = CrawlDBOperations.getOperations().getStore().getPrimaryIndex(String.class, ConfigContent.class);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static synchronized ConfigContentOperator getInst() {
		if (operator == null) {
			operator = new ConfigContentOperator();
		}
		return operator;
	}

	public synchronized void reset() {
		operator = null;
		pindex = null;
	}

	/**
	 * 配置内容，不存在时返回null
	 */
	public String get(String key) {
		try {
			ConfigContent cc = pindex.get(key);
			return cc == null ? null : cc.getContent();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public void save(String key, String content) {
		try {
			ConfigContent cc = new ConfigContent();
			cc.setKey(key);
			cc.setContent(content);
			cc.setTimeStamp(System.currentTimeMillis());
			pindex.put(cc);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void delete(String key) {
		try {
			pindex.delete(key);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
