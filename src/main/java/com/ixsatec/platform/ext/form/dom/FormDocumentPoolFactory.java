/*
 * Lends and takes back DOM documents for a form from one shared static pool keyed by that form; a
 * caller should return each borrowed document under the same form it was borrowed with.
 */
package com.ixsatec.platform.ext.form.dom;

import com.ixsatec.platform.ext.form.Form;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.w3c.dom.Document;

public class FormDocumentPoolFactory {

	private static final GenericKeyedObjectPool factory = new GenericKeyedObjectPool(
			new FormDocumentFactory());

	public static Document borrowFormDocument(Form form) {
		try {
			// Any checked exception from the pool is rethrown wrapped in a RuntimeException, so
			// callers need no throws clause.
			return (Document) factory.borrowObject(form);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static void returnFormDocument(Form form, Document d) {
		try {
			factory.returnObject(form, d);
		} catch (Exception e) {

		}
	}

	public synchronized static void clear(Form form) {
		try {
			factory.clear(form);
		} catch (Exception e) {

		}
	}

}
