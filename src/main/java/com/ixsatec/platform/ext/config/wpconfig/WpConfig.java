package com.ixsatec.platform.ext.config.wpconfig;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

/**
 * 网页配置项（表wpconfig）：标题、配置内容及是否自动保存网页；
 * 保存时同时写入Windows注册表（见WpConfigPersister）
 */
public class WpConfig extends Item {

	private static final long serialVersionUID = 1L;

	// 是否自动保存：1 是（默认），0 否
	private String isautosave = "1";

	public String getIsautosave() {
		return isautosave;
	}

	public void setIsautosave(String isautosave) {
		this.isautosave = isautosave;
	}

	@Override
	public ItemContext getContext() {
		return ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("WpConfig"), new Binding());
	}
}
