package com.ixsatec.platform.model.base;

import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.DefaultItemExceptionHandler;
import com.ixsatec.platform.model.exception.ItemExceptionHandler;
import com.ixsatec.platform.runtime.TransactionContext;

import java.sql.Connection;

/**
 * 企业级对象的上下文
 * 把一种对象类型的查询器、持久化器、序列化器等组装在一起，由ItemContextBuilder按类型创建。
 * 所有上下文共用当前线程的数据库连接（TransactionContext）。
 */
public class ItemContext {

	private ItemFinder finder;
	private ItemPersister persister;
	private ItemSerializer serializer;
	private AttachmentFilter attachmentFilter;
	private ItemExceptionHandler exceptionHandler = new DefaultItemExceptionHandler();

	public Item load(Item item) {
		return persister.load(item);
	}

	public Item create(Item item) {
		return persister.create(item);
	}

	public Item update(Item item) {
		return persister.update(item);
	}

	public void delete(Item item) {
		persister.delete(item);
	}

	public void partialUpdate(Item item, String propertyName) {
		persister.partialUpdate(item, propertyName);
	}

	public void lock(Item item) {
		persister.lock(item);
	}

	public void unlock(Item item) {
		persister.unlock(item);
	}

	public void bulkUpdate(Item item, URIInstance inst) {
		persister.bulkUpdate(item, inst);
	}

	public void bulkDelete(URIInstance inst) {
		persister.bulkDelete(inst);
	}

	public ItemFeed find(URIInstance inst) {
		return finder.find(inst);
	}

	public ItemFeed report(URIInstance inst) {
		return finder.report(inst);
	}

	/**
	 * 满足条件的对象总数
	 */
	public int quantity(URIInstance inst) {
		URIInstance q = new URIInstance();
		q.getParams().putAll(inst.getParams());
		q.setEnableOr(inst.isEnableOr());
		q.addParam("start", 0);
		q.addParam("limit", 0);
		return finder.find(q).getTotalCount();
	}

	public String serialize(Item item) {
		return serializer.serialize(item);
	}

	public Item deserialize(String xml) {
		return serializer.deserialize(xml);
	}

	/**
	 * 开启数据库事务
	 */
	public void beginTransaction() {
		TransactionContext.begin();
	}

	/**
	 * 提交数据库事务；处于全局事务中时由开启全局事务者提交
	 */
	public void commit() {
		if (!TransactionContext.isGlobalTransaction())
			TransactionContext.commit();
	}

	public void rollback() {
		if (!TransactionContext.isGlobalTransaction())
			TransactionContext.rollback();
	}

	public void close() {
		TransactionContext.close();
	}

	public Connection createConnection() {
		return TransactionContext.getConnection();
	}

	public ItemFinder getFinder() {
		return finder;
	}

	public void setFinder(ItemFinder finder) {
		this.finder = finder;
	}

	public ItemPersister getPersister() {
		return persister;
	}

	public void setPersister(ItemPersister persister) {
		this.persister = persister;
	}

	public ItemSerializer getSerializer() {
		return serializer;
	}

	public void setSerializer(ItemSerializer serializer) {
		this.serializer = serializer;
	}

	public AttachmentFilter getAttachmentFilter() {
		return attachmentFilter;
	}

	public void setAttachmentFilter(AttachmentFilter attachmentFilter) {
		this.attachmentFilter = attachmentFilter;
	}

	public ItemExceptionHandler getExceptionHandler() {
		return exceptionHandler;
	}

	public void setExceptionHandler(ItemExceptionHandler exceptionHandler) {
		this.exceptionHandler = exceptionHandler;
	}
}
