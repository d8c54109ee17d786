/*
 * Keeps one lazily built handle on the store's FormContent primary index, keyed by form id, and
 * reads, saves and deletes entries through it; reset discards the handle so the next getInst
 * reopens the index.
 */
package com.ixsatec.platform.ext.form.content;

import com.ixsatec.platform.ext.form.crawl.db.CrawlDBOperations;
import com.sleepycat.persist.PrimaryIndex;

/**
 * 表单内容存储操作，以单例方式获取，reset后下次获取时重新创建。
 */
public class FormContentOperator
{
	private static FormContentOperator operator;
	private PrimaryIndex<String, FormContent>  pindex;
	
	private FormContentOperator()
	{
		try
		{
			pindex= CrawlDBOperations.getOperations().getStore().
			getPrimaryIndex(String.class, FormContent.class);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * 性能不是很好，每次调用时都需要判断是否已经加锁。
	 */
	public synchronized static FormContentOperator getInst()
	{
		// Also rebuilds when construction failed and left pindex null, so a failed open is retried
		// on the next call.
		if(operator==null || operator.pindex==null)
			operator=new  FormContentOperator();
		return operator;
	}
	
	public synchronized void reset()
	{
		operator=null;
		pindex=null;
	}
	
	/**
	 * 获取表单内容
	 */
	public FormContent get(String id)
	{
		try
		{
			FormContent fc=pindex.get(id);
			// A missing id yields a new unsaved FormContent carrying that id, so callers never get
			// null back.
			if(fc==null)
			{
				fc=new FormContent();
				fc.setFormId(id);
			}
			return fc;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new IllegalStateException(ex);
		}
	}
	
	/**
	 * 保存表单内容
	 */
	public void save(FormContent cv)
	{
		try
		{
			pindex.put(cv);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new IllegalStateException(ex);
		}
	}
	
	/**
	 * 删除某个表单的内容
	 */
	public void delete(String id)
	{
		try
		{
			pindex.delete(id);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
