package org.supercsv.cellprocessor.constraint;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.supercsv.cellprocessor.CellProcessorAdaptor;
import org.supercsv.cellprocessor.ift.BoolCellProcessor;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.cellprocessor.ift.DateCellProcessor;
import org.supercsv.cellprocessor.ift.DoubleCellProcessor;
import org.supercsv.cellprocessor.ift.LongCellProcessor;
import org.supercsv.cellprocessor.ift.StringCellProcessor;
import org.supercsv.exception.SuperCSVException;
import org.supercsv.util.CSVContext;

/**
 * Ensures that a value is a node of a tree. For convenience a map of tree node and display value could be set.
 * 验证输入值是否存在于树，并对节点值进行校正（如：树在生成时可能有一个根值，而实际输入值中不包含这个根值）
 */
public class IsIncludedInTree extends CellProcessorAdaptor implements BoolCellProcessor, DateCellProcessor, DoubleCellProcessor, LongCellProcessor, StringCellProcessor {
	/** The possible values. */
	protected Set<Object> possibleValues;
	
	/** 根 */
	private String rootValue;
	
	/** Column value map */
	private Map<Object, Object> valueMap;

    /**
     * @return the valueMap
     */
	public Map<Object, Object> getValueMap() {
        return valueMap;
    }

    /**
     * @param valueMap the valueMap to set
     */
	public void setValueMap(Map<Object, Object> valueMap) {
        this.valueMap = valueMap;
    }
	
	/**
     * @return the rootValue
     */
	public String getRootValue() {
        return rootValue;
    }

    /**
     * @param rootValue the rootValue to set
     */
	public void setRootValue(String rootValue) {
        this.rootValue = rootValue;
    }
	
	
	/**
	 * Constructs a new <tt>IsIncludedInTree</tt> processor, which sets error info if the input value does not occur
	 * within the given Set of possible values.
	 * 
	 * @param possibleValues
	 *            a set containing the Objects that a value may be equal to
	 */
	public IsIncludedInTree( final Set<Object> possibleValues) {
		this.possibleValues = possibleValues;
	}
	
	/**
	 * Constructs a new <tt>IsIncludedInTree</tt> processor, which ensures that the String is within the given set of
	 * possible values, if not error info is set.
	 * 
	 * @param possibleValues
	 *            a set containing the Objects that a value may be equal to
	 * @param next
	 *            the next processor in the chain
	 * @throws NullInputException
	 *             if next is null
	 */
	public IsIncludedInTree(final Set<Object> possibleValues, final CellProcessor next) {
		super(next);
		this.possibleValues = possibleValues;
	}
	
	/**
	 * Convenience constructor - the Object array will be converted to a set.
	 */
	public IsIncludedInTree(final Object[] possibleValues) {
		this.possibleValues = createSet(possibleValues);
	}
	
	/**
	 * Convenience constructor (to apply the has-a rule) - the Object array will be converted to a set.
	 */
	public IsIncludedInTree(final Object[] possibleValues, final CellProcessor next) {
		super(next);
		this.possibleValues = createSet(possibleValues);
	}
	
	/**
	 * 将数组转为Set
	 */
	private static Set<Object> createSet(final Object[] arr) {
		final int nb = ((arr == null) ? 0 : arr.length);
		if( nb == 0 ) {
			return new HashSet<Object>();
		}
		final HashSet<Object> set = new HashSet<Object>(4 * nb / 3 + 1);
		for( int i = 0; i < arr.length; i++ ) {
			set.add(arr[i]);
		}
		return set;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Object execute(final Object value, final CSVContext context) throws SuperCSVException, ClassCastException {
		if( value == null || value.toString().trim().equals("") ) {
			setErrorInfo("第 "+(context.columnNumber+1)+" 列，输入值不能为空");
			return value;
		}else{
		    Object newValue = value;
		    
		    if ( newValue instanceof String ){
		        newValue =  newValue.toString().trim();
		    }
		    
		    if (newValue.toString().startsWith("/")){
		    	newValue = newValue.toString().substring(1);
		    }
		    
            if( !possibleValues.contains(newValue) && (rootValue == null || !possibleValues.contains(rootValue+"/"+newValue))) {
                // interpolate any map values into the error message
                Object info = newValue;
                if ( valueMap != null )
                {
                    info = valueMap.get( newValue );
                }

				setErrorInfo("第 "+(context.columnNumber+1)+" 列，输入值 \"" + info + "\" 未在树中找到对应节点");
	            return null;
            }
            return next.execute(newValue, context);
		}
	}
}
