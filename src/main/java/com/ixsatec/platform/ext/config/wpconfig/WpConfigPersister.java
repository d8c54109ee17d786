package com.ixsatec.platform.ext.config.wpconfig;

import com.ixsatec.platform.model.base.DefaultItemPersister;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.exception.PersistenceException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 网页配置的持久化：保存在表wpconfig中，同时写入注册表键
 * HKEY_CURRENT_USER\Software\MagicFlu\wpconfig\&lt;id&gt;，供本机的网页保存工具读取。
 * 注册表只在Windows上有（WpConfigProcessor经cmd.exe运行regedit），其他系统上只保存在表中
 */
public class WpConfigPersister extends DefaultItemPersister {

	public static final String REGISTRY_KEY = "HKEY_CURRENT_USER\\Software\\MagicFlu\\wpconfig";

	public WpConfigPersister() {
		super(WpConfig.class, "wpconfig");
	}

	@Override
	public Item load(Item item) {
		WpConfig config = (WpConfig) super.load(item);
		if (config.getId() == null)
			throw new PersistenceException("网页配置不存在：" + item.getId());
		return config;
	}

	@Override
	public Item create(Item item) {
		Item created = super.create(item);
		writeRegistry((WpConfig) created);
		return created;
	}

	@Override
	public Item update(Item item) {
		Item updated = super.update(item);
		writeRegistry((WpConfig) updated);
		return updated;
	}

	@Override
	public void delete(Item item) {
		super.delete(item);
		if (hasRegistry())
			new WpConfigProcessor().delete(REGISTRY_KEY, item.getId());
	}

	static boolean hasRegistry() {
		return System.getProperty("os.name", "").startsWith("Windows");
	}

	private void writeRegistry(WpConfig config) {
		if (!hasRegistry())
			return;
		Map<String, String> values = new LinkedHashMap<String, String>();
		values.put(quote("title"), quote(config.getTitle()));
		values.put(quote("content"), quote(config.getContent()));
		values.put(quote("isautosave"), quote(config.getIsautosave()));
		new WpConfigProcessor().write(REGISTRY_KEY, config.getId(), values);
	}

	/**
	 * .reg文件中的字符串值
	 */
	private static String quote(String value) {
		if (value == null)
			value = "";
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", "\\n") + "\"";
	}
}
