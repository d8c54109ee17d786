/*
 * Parses a form's content into a DOM document and reuses it for later calls from the same thread
 * with the same form id. Results stay in a thread-local map until clear removes it.
 */
package com.ixsatec.platform.ext.form.dom;

import com.ixsatec.platform.ext.form.Form;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class FormDocumentTracker {

	private static ThreadLocal<Map<String, Document>> map = new ThreadLocal<Map<String, Document>>() {
		@Override
		protected java.util.Map<String, Document> initialValue() {
			return new HashMap<String, Document>();
		};
	};

	public static Document getDocument(Form form) {
		Document doc = null;
		try {
			// The cache is keyed by form id, so two Form objects with the same id share one parsed
			// document.
			doc = map.get().get(form.getId());
			if (doc == null) {
				if (doc == null) {
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					factory.setNamespaceAware(false);
					DocumentBuilder builder = factory.newDocumentBuilder();
					// The content is wrapped in an entry element so that several top-level
					// elements still make one well-formed document; for example "<a/><b/>" is
					// parsed as "<entry><a/><b/></entry>".
					doc = builder.parse(new InputSource(new StringReader(
							new StringBuilder("<entry>")
									.append(form.getContent()).append("</entry>")
									.toString())));
				}
				map.get().put(form.getId(), doc);
			}
			return doc;
		} catch (Exception ex) {
			// Any failure, including malformed content, yields null and caches nothing, so the
			// next call parses again.
			return null;
		}
	}

	public static void clear() {
		try {
			Map<String, Document> docs = map.get();
			for (String s : docs.keySet()) {
				
			}
			// Removing the thread's map, rather than emptying it, makes initialValue supply a
			// fresh map on the next call; a thread reused across requests otherwise keeps earlier
			// documents.
			map.remove();
		} catch (Exception e) {
		}
	}
}
