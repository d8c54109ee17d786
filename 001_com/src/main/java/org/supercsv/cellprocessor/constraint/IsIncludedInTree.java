/*
 * Checks a CSV cell against a set of allowed tree node values. Blank input records an error and is
 * returned unchanged, and a leading slash is dropped. The value passes if it is in the set either
 * as it stands or as rootValue + "/" + value; otherwise an error is recorded and null is returned.
 * Passing values go on to the next processor, and valueMap, if set, supplies the text shown in the
 * not-found message.
 */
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

public class IsIncludedInTree extends CellProcessorAdaptor implements BoolCellProcessor, DateCellProcessor,
		DoubleCellProcessor, LongCellProcessor, StringCellProcessor {
	/**
	 * When set, the not-found message shows this map's entry for the value instead of the value
	 * itself, so a key missing from the map shows as "null".
	 */
	private Map<Object, Object> valueMap;

	public Map<Object, Object> getValueMap() {
		return valueMap;
	}

	public void setValueMap(Map<Object, Object> valueMap) {
		this.valueMap = valueMap;
	}

	/**
	 * Prefix tried only when the bare value is not in the set; for example, root "a" and input
	 * "/b" check "b", then "a/b".
	 */
	private String rootValue;

	public String getRootValue() {
		return rootValue;
	}

	public void setRootValue(String rootValue) {
		this.rootValue = rootValue;
	}

	protected Set<Object> possibleValues;

	public IsIncludedInTree(Set<Object> possibleValues) {
		this.possibleValues = possibleValues;
	}

	public IsIncludedInTree(Set<Object> possibleValues, CellProcessor next) {
		super(next);

		this.possibleValues = possibleValues;
	}

	public IsIncludedInTree(Object[] possibleValues) {
		this.possibleValues = createSet(possibleValues);
	}

	public IsIncludedInTree(Object[] possibleValues, CellProcessor next) {
		super(next);

		this.possibleValues = createSet(possibleValues);
	}

	private static Set<Object> createSet(final Object[] arr) {
		int nb = arr == null ? 0 : arr.length;
		if(nb == 0) return new HashSet<Object>();
		// Capacity nb*4/3+1 keeps the set under the default 0.75 load factor; for example, 3
		// elements give an initial capacity of 5.
		HashSet<Object> set = new HashSet<Object>(4 * nb / 3 + 1);
		for (int i = 0; i < arr.length; i++) {
			set.add(arr[i]);
		}
		return set;
	}

	@Override
	public Object execute(Object value, CSVContext context) throws SuperCSVException, ClassCastException {
		// Values that are not strings are checked for blankness through their toString().
		if (value == null || value.toString().trim().equals("")) {
			setErrorInfo("第 " + (context.columnNumber + 1) + " 列，输入值不能为空");
			return value;
		}

		Object newValue = value;
		if (newValue instanceof String)
			newValue = newValue.toString().trim();
		
		// Only one leading slash is removed, and a value that is not a string becomes its string
		// form here.
		if(newValue.toString().startsWith("/")) newValue = newValue.toString().substring(1);

		if (!possibleValues.contains(newValue) && (rootValue == null || !(possibleValues.contains(rootValue + "/" + newValue)))) {
			Object info = newValue;
			if (valueMap != null)
				info = valueMap.get(newValue);
			setErrorInfo("第 " + (context.columnNumber + 1) + " 列，" + "输入值 \"" + info + "\" 未在树中找到对应节点");
			return null;
		}

		return next.execute(newValue, context); // call the next processor in
												// the chain
	}
}
