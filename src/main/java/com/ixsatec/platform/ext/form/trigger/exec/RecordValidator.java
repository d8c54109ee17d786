/*
 * Checks one field value of a form against rules built once from the form's field attributes. The
 * constructor gives every field two checkers, one by field type (numeric range or text length) and
 * one for the required flag, with a no-op checker where no rule applies; validate passes only when
 * both accept.
 */
package com.ixsatec.platform.ext.form.trigger.exec;

import com.ixsatec.platform.ext.form.Form;

import java.util.HashMap;
import java.util.Map;

/**
 * Validate record content
 *
 */
public class RecordValidator {

    /**
     * Keyed by field name; checkers holds the type rule and rcheckers the required rule, with the
     * same keys.
     */
    private Map<String, Checker> checkers = new HashMap<String, Checker>();
    private Map<String, Checker> rcheckers = new HashMap<String, Checker>();

    public RecordValidator(Form form) {
        for (String fieldName : form.getFieldNames()) {
            if ("number".equals(form.fieldType(fieldName))) {
                String maxvalue = form.fieldAttr(fieldName, "maxvalue");
                String minvalue = form.fieldAttr(fieldName, "minvalue");
                // An empty or absent bound is open, so minvalue "0" and no maxvalue gives [0,
                // +infinity]; a non-numeric attribute makes the constructor throw
                // NumberFormatException.
                checkers.put(fieldName, new RangeChecker(
                        minvalue == null || minvalue.isEmpty() ? Double.NEGATIVE_INFINITY : Double.parseDouble(minvalue),
                        maxvalue == null || maxvalue.isEmpty() ? Double.POSITIVE_INFINITY : Double.parseDouble(maxvalue)));
            } else if ("text".equals(form.fieldType(fieldName))) {
                String maxlen = form.fieldAttr(fieldName, "maxlen");
                checkers.put(fieldName, new MaxlengthChecker(maxlen == null || maxlen.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(maxlen)));
            } else if ("multiline_text".equals(form.fieldType(fieldName))) {
                String maxlen = form.fieldAttr(fieldName, "maxlen");
                checkers.put(fieldName, new MaxlengthChecker(maxlen == null || maxlen.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(maxlen)));
            } else {
                checkers.put(fieldName, new NoChecker());
            }

            String required = form.fieldAttr(fieldName, "required");
            // Only the exact string "true" makes a field required.
            if ("true".equals(required)) {
                rcheckers.put(fieldName, new RequiredChecker());
            } else {
                rcheckers.put(fieldName, new NoChecker());
            }
        }
    }

    interface Checker {

        public boolean check(Object value);
    }

    class NoChecker implements Checker {

        public boolean check(Object value) {
            return true;
        }
    }

    class RangeChecker implements Checker {

        private double max;
        private double min;

        public RangeChecker(double min, double max) {
            this.max = max;
            this.min = min;
        }

        /**
         * Null passes, leaving emptiness to the required rule; other values are parsed from their
         * text, so "150" fails a [0, 100] range and unparseable text fails.
         */
        public boolean check(Object value) {
            if (value == null) {
                return true;
            }

            if (value instanceof Double) {
                return ((Double) value <= this.max && (Double) value >= this.min);
            } else {
                try {
                    double val = Double.parseDouble(value.toString());
                    return val <= this.max && val >= this.min;
                } catch (Exception ex) {
                    return false;
                }
            }
        }
    }

    class RequiredChecker implements Checker {

        public RequiredChecker() {
        }

        /**
         * Rejects null and whitespace-only strings such as "  "; any other value passes.
         */
        public boolean check(Object value) {

            if (value == null) {
                return false;
            }

            if (value instanceof String) {
                return ((String) value).trim().length() > 0;
            }

            return true;
        }
    }

    class MaxlengthChecker implements Checker {

        private int maxLength;

        public MaxlengthChecker(int maxLength) {
            this.maxLength = maxLength;
        }

        /**
         * Length is counted on toString, so the number 12345 counts as five characters.
         */
        public boolean check(Object value) {

            if (value == null) {
                return true;
            }

            return value.toString().length() <= maxLength;
        }
    }

    /**
     * fieldName must be one of the form's field names, or the lookup yields null and this throws
     * NullPointerException; the required check runs only after the type check passes.
     */
    public boolean validate(String fieldName, Object value) {
        return checkers.get(fieldName).check(value) && rcheckers.get(fieldName).check(value);
    }
}
