/*
 * Declares an empty class in the record package, with no fields or methods.
 */
package com.ixsatec.platform.ext.form.relation.record;

public class QueryResultHolder {

}
