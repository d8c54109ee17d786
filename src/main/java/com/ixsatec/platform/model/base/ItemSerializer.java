package com.ixsatec.platform.model.base;

/**
 * 企业级对象与其XML表示（entry）之间的转换
 */
public interface ItemSerializer {

	public String serialize(Item item);

	public Item deserialize(String xml);

	/**
	 * 对象的显示文本
	 */
	public String transform(Item item);
}
