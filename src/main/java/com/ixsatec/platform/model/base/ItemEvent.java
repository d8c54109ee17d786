package com.ixsatec.platform.model.base;

/**
 * 企业级对象事件，在事务提交后由TransactionContext.execute()交给监听器处理
 */
public class ItemEvent {

	public static final int CREATE = 1;
	public static final int UPDATE = 2;
	public static final int DELETE = 3;

	private Item item;
	private int type;
	private ItemListener listener;

	public ItemEvent(Item item, int type, ItemListener listener) {
		this.item = item;
		this.type = type;
		this.listener = listener;
	}

	public Item getItem() {
		return item;
	}

	public int getType() {
		return type;
	}

	public ItemListener getListener() {
		return listener;
	}
}
