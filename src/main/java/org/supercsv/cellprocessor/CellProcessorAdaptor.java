/*
 * Base class for processors that form a doubly linked chain. A constructor given a next processor
 * links that processor back to this one through setPrev. The no-argument constructor ends the
 * chain at NullObjectPattern.INSTANCE. An error message set anywhere in the chain climbs the prev
 * links, so only the outermost processor stores it. Subclasses implement execute and hand their
 * converted value to next.
 */
package org.supercsv.cellprocessor;

import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.exception.NullInputException;
import org.supercsv.util.CSVContext;

/**
 * 责任链设计模式
 *
 */
public abstract class CellProcessorAdaptor implements CellProcessor {
	
	protected CellProcessor next = null;	//指向责任链下一环节
	protected CellProcessor prev = null;	//指向责任链上一环节
	protected String errorInfo;				//错误信息，执行过程中出现错误时，会赋值为错误信息
	protected Object originalValue;			//原值，执行程只前的值

	public CellProcessor getPrev() {
		return prev;
	}
	public void setPrev(CellProcessor prev) {
		this.prev = prev;
	}
	
	public String getErrorInfo() {
		return errorInfo;
	}
	public void setErrorInfo(String errorInfo) {
		if (getPrev()==null){	//如果已是最外层cell processor，直接赋值
			this.errorInfo = errorInfo;
			
		}else{					//否则，由最外层的cell processor进行赋值
			CellProcessor outest = null;
			CellProcessor temp = this;
			// Walks prev links to the top; for a chain A→B→C, C's message ends up stored on A.
			while( (temp = temp.getPrev()) != null  ) {
				outest = temp;
			}
			if (outest !=null )
				outest.setErrorInfo(errorInfo);
		}
	}

	/**
	 * 初始化责任链默认无下一环节
	 */
	protected CellProcessorAdaptor() {
		// The null-object sentinel itself keeps next as null rather than pointing at the shared
		// instance.
		if (!(this instanceof NullObjectPattern)) {
			this.next = NullObjectPattern.INSTANCE;
		}
	}

	/**
	 *  指定责任链下一环节cell processor
	 * @param next
	 */
	protected CellProcessorAdaptor(final CellProcessor next) {
		if( next == null ) {
			throw new NullInputException("argument was null", this);
		}
		// Linking back lets errors raised further down the chain reach the outermost processor.
		next.setPrev(this);
		this.next = next;
	}

	public abstract Object execute(Object value, CSVContext context);
	
	/**
	 * 获取原值
	 */
	@Override
	public Object getOriginalValue() {
		return originalValue;
	}
	
	/**
	 * 设置原始值
	 */
	@Override
	public void setOriginalValue(Object value) {
		this.originalValue = value;
	}
}
