/*
 * Builds one checker per form field from its type and attributes, then validates a value by
 * looking up that field's checker. Number fields get an inclusive min/max check, text and
 * multiline text a length limit, and every other type accepts anything.
 */
package com.ixsatec.platform.ext.form.formula;

import com.ixsatec.platform.ext.form.Form;

import java.util.HashMap;
import java.util.Map;

public class RecordValidator {
	private Map<String, Checker> checkers = new HashMap<String, Checker>();

	// Checker初始化
	public RecordValidator(Form form) {
		// Attributes are parsed when the validator is built, so a missing or non-numeric minvalue,
		// maxvalue or maxlen makes the constructor throw.
		for (String fieldName : form.getFieldNames()) {
			if ("number".equals(form.fieldType(fieldName))) {
				String maxvalue = form.fieldAttr(fieldName, "maxvalue");
				String minvalue = form.fieldAttr(fieldName, "minvalue");
				checkers.put(fieldName, new RangeChecker(Double.parseDouble(minvalue),
						Double.parseDouble(maxvalue)));
			} else if ("text".equals(form.fieldType(fieldName))) {
				String maxlen = form.fieldAttr(fieldName, "maxlen");
				checkers.put(fieldName, new MaxlengthChecker(Integer
						.parseInt(maxlen)));
			}

			else if ("multiline_text".equals(form.fieldType(fieldName))) {
				String maxlen = form.fieldAttr(fieldName, "maxlen");
				checkers.put(fieldName, new MaxlengthChecker(Integer
						.parseInt(maxlen)));
			} else {
				checkers.put(fieldName, new NoChecker());
			}
		}
	}

	interface Checker {
		public boolean check(Object value);
	}

	/* 目前不做校验 */
	class NoChecker implements Checker {
		public boolean check(Object value) {
			return true;
		}
	}

	/* number */
	class RangeChecker implements Checker {
		private double max;

		private double min;

		public RangeChecker(double min, double max) {
			this.max = max;
			this.min = min;
		}

		/**
		 * Null passes; a Double is compared directly and anything else is parsed from its string,
		 * so "12.5" against 0 to 10 fails and unparsable text throws.
		 */
		public boolean check(Object value) {
			if (value == null)
				return true;
			if (value instanceof Double) {
				return (Double) value <= max && (Double) value >= min;
			} else {
				try{					
					double val = Double.parseDouble(value.toString());
					return val <= max && val >= min;
				}catch(Exception ex){
					throw new RuntimeException("格式错误");
				}
			}
		}
	}

	/* text, multiline_text */
	class MaxlengthChecker implements Checker {
		private int maxLength;

		public MaxlengthChecker(int maxLength) {
			this.maxLength = maxLength;
		}

		public boolean check(Object value) {
			if (value == null)
				return true;
			// Counts the characters of toString(); a limit of 5 accepts "abcde" but not "abcdef".
			return value.toString().length() <= maxLength;
		}
	}

	public boolean validate(String fieldName, Object value) {
		// A name the form did not define has no checker, so the lookup yields null and the call
		// throws.
		return checkers.get(fieldName).check(value);
	}
}
