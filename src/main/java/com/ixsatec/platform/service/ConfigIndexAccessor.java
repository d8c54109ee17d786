package com.ixsatec.platform.service;

import com.ixsatec.platform.ext.form.crawl.db.CrawlDBOperations;
import com.ixsatec.platform.runtime.conf.ConfigContent;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.util.ArrayList;
import java.util.List;

/**
 * BDB存储中配置内容的索引（按键前缀列出、判断是否存在）
 * 存储关闭前（备份、还原）需调用reset()丢弃索引
 */
public class ConfigIndexAccessor {

	private static ConfigIndexAccessor accessor;

	private PrimaryIndex<String, ConfigContent> configByKey;

	private ConfigIndexAccessor() {
		try {
			configByKey = CrawlDBOperations.getOperations().getStore().getPrimaryIndex(String.class,
					ConfigContent.class);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static synchronized ConfigIndexAccessor getInst() {
		if (accessor == null) {
			accessor = new ConfigIndexAccessor();
		}
		return accessor;
	}

	public synchronized void reset() {
		accessor = null;
		configByKey = null;
	}

	public boolean contains(String key) {
		try {
			return configByKey.contains(key);
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * 以prefix开头的全部键
	 */
	public List<String> keys(String prefix) {
		List<String> keys = new ArrayList<String>();
		EntityCursor<String> cursor = null;
		try {
			cursor = configByKey.keys();
			for (String key : cursor) {
				if (prefix == null || key.startsWith(prefix))
					keys.add(key);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (cursor != null)
					cursor.close();
			} catch (Exception ex) {
			}
		}
		return keys;
	}
}
